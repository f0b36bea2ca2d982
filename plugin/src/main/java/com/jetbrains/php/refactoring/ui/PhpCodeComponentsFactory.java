package com.jetbrains.php.refactoring.ui;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.highlighter.EditorHighlighterFactory;
import com.intellij.openapi.project.Project;
import com.intellij.refactoring.ui.MethodSignatureComponent;
import com.jetbrains.php.lang.PhpFileType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Code components of the PHP refactoring dialogs.
 */
public final class PhpCodeComponentsFactory {
  private PhpCodeComponentsFactory() {
  }

  /** The read-only preview of a PHP function signature; the caller fills in the text. */
  public static @NotNull MethodSignatureComponent createPhpMethodSignaturePreview(@NotNull Project project) {
    return new MethodSignatureComponent("", project, PhpFileType.INSTANCE);
  }

  /**
   * Makes an editor that shows a code fragment (a parameter, a default value) highlight it as PHP.
   * An editor that is not there yet is left alone.
   */
  public static void setPhpCodeFragmentHighlighter(@Nullable Editor editor) {
    if (editor instanceof EditorEx) {
      ((EditorEx)editor).setHighlighter(EditorHighlighterFactory.getInstance().createEditorHighlighter(editor.getProject(), PhpFileType.INSTANCE));
    }
  }
}
