/*
 * Deletes a full PHP opening tag in one backspace: beforeCharDeleted records whether the 'p' about
 * to go ends a tag that findFullPhpTagAtOffset returns at the caret, and charDeleted, seeing that
 * flag, removes two more characters. Thus "<?php" becomes "<?" after one backspace.
 */
package com.jetbrains.php.lang.editor;

import com.intellij.codeInsight.editorActions.BackspaceHandlerDelegate;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.BasicPhpFile;
import com.jetbrains.php.lang.psi.BasicPhpPsiUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Backspace handler deleting php opening tag
 */
public final class PhpBackspaceHandler extends BackspaceHandlerDelegate {
  /**
   * Written before each deletion and read right after it, so it only describes the current
   * keystroke.
   */
  private boolean myToDeleteOpeningTagBody;

  @Override
  public void beforeCharDeleted(char c, @NotNull final PsiFile file, @NotNull final Editor editor) {
    myToDeleteOpeningTagBody = isAfterFullOpeningTag(c, file, editor);
  }

  public boolean isAfterFullOpeningTag(char c, @NotNull final PsiFile file, @NotNull final Editor editor) {
    if (c != 'p') {
      return false;
    }

    if (file instanceof BasicPhpFile) {
      final int offset = editor.getCaretModel().getOffset();

      final PsiElement fullOpenTag = BasicPhpPsiUtil.findFullPhpTagAtOffset(file, offset);

      return (fullOpenTag != null) && (fullOpenTag.getTextRange().getEndOffset() == offset);
    }

    return false;
  }

  @Override
  public boolean charDeleted(char c, @NotNull final PsiFile file, @NotNull final Editor editor) {
    if (c != 'p' || !myToDeleteOpeningTagBody) {
      return false;
    }

    final int offset = editor.getCaretModel().getOffset();
    // After the 'p' is gone, the two characters before the caret are "<?ph"'s "ph", leaving "<?".
    editor.getDocument().deleteString(offset - 2, offset);

    return true;
  }
}
