// Stand-in for the IDE platform's InspectionWidgetActionProvider: adds an action to the editor's inspection widget.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.editor.Editor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface InspectionWidgetActionProvider {
  @Nullable AnAction createAction(@NotNull Editor editor);
}
