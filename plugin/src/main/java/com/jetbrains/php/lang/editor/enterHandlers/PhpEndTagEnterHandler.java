/*
 * Handles Enter on a PHP closing tag: it inserts a line break at the caret, commits the document
 * so the PSI matches, and reindents the line now holding the tag. On any other element it does
 * nothing and returns false.
 */
package com.jetbrains.php.lang.editor.enterHandlers;

import com.intellij.codeInsight.editorActions.enter.EnterHandlerDelegate;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.jetbrains.php.lang.psi.BasicPhpPsiUtil;

import org.jetbrains.annotations.NotNull;

public class PhpEndTagEnterHandler extends PhpEnterHandlerBase{
  @Override
  public boolean beforeEnter(@NotNull PsiFile file,
                             @NotNull Editor editor,
                             @NotNull DataContext dataContext,
                             @NotNull Project project,
                             @NotNull Document document,
                             int lineNumber,
                             int caret,
                             @NotNull PsiElement elementAt) {
    if (BasicPhpPsiUtil.isOfType(elementAt, PHP_CLOSING_TAG)) {
      editor.getDocument().insertString(caret, "\n");
      PsiDocumentManager.getInstance(project).commitDocument(document);
      // The tag has moved to lineNumber + 1, and that line's indent is adjusted from the committed
      // PSI.
      CodeStyleManager.getInstance(project).adjustLineIndent(file, document.getLineStartOffset(lineNumber + 1));
      return true;
    }
    return false;
  }

  @Override
  public EnterHandlerDelegate.Result getNextAction() {
    return EnterHandlerDelegate.Result.Continue; // fallback to the standard insert or fill handlers
  }
}
