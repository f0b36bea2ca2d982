package com.jetbrains.php.lang.editor.enterHandlers;

import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.psi.BasicPhpPsiUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Enter between an opening tag and a closing tag that directly follows it ("<?php|?>") moves the
 * closing tag to a line of its own, so the caret lands on an empty line between the two.
 */
public class PhpStartTagEnterHandler extends PhpEnterHandlerBase {
  @Override
  public boolean beforeEnter(@NotNull PsiFile file,
                             @NotNull Editor editor,
                             @NotNull DataContext dataContext,
                             @NotNull Project project,
                             @NotNull Document document,
                             int lineNumber,
                             int caret,
                             @NotNull PsiElement elementAt) {
    if (!BasicPhpPsiUtil.isOfType(elementAt, PHP_OPENING_TAG) && !BasicPhpPsiUtil.isOfType(elementAt, PHP_ECHO_OPENING_TAG)) {
      return false;
    }
    if (elementAt.getTextRange().getEndOffset() != caret) {
      return false;
    }
    PsiElement next = file.findElementAt(caret);
    if (next == null || !BasicPhpPsiUtil.isOfType(next, PHP_CLOSING_TAG)) {
      return false;
    }
    document.insertString(caret, "\n");
    editor.getCaretModel().moveToOffset(caret);
    return true;
  }

  @Override
  public EnterHandlerDelegate.Result getNextAction() {
    // The standard handler still inserts the line break at the caret.
    return EnterHandlerDelegate.Result.Continue;
  }
}
