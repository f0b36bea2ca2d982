// Stand-in for the IDE platform's EditorActionHandler: runs an editor action (such as Enter) at a caret.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class EditorActionHandler {
  public final void execute(@NotNull Editor editor, @Nullable Caret contextCaret, DataContext dataContext) {
    doExecute(editor, contextCaret, dataContext);
  }

  public final void execute(@NotNull Editor editor, DataContext dataContext) {
    execute(editor, null, dataContext);
  }

  protected void doExecute(@NotNull Editor editor, @Nullable Caret caret, DataContext dataContext) {
  }
}
