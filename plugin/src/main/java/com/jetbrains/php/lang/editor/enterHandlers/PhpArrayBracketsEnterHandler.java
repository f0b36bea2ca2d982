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
 * Enter between an empty pair of array brackets ("[|]") moves the closing bracket to its own line
 * and indents it, so the caret lands on an empty line inside the array.
 */
public class PhpArrayBracketsEnterHandler extends PhpEnterHandlerBase {
  @Override
  public boolean beforeEnter(@NotNull PsiFile file,
                             @NotNull Editor editor,
                             @NotNull DataContext dataContext,
                             @NotNull Project project,
                             @NotNull Document document,
                             int lineNumber,
                             int caret,
                             @NotNull PsiElement elementAt) {
    if (!BasicPhpPsiUtil.isOfType(elementAt, chLBRACKET) || elementAt.getTextRange().getEndOffset() != caret) {
      return false;
    }
    PsiElement next = file.findElementAt(caret);
    if (next == null || !BasicPhpPsiUtil.isOfType(next, chRBRACKET)) {
      return false;
    }
    document.insertString(caret, "\n");
    indentLine(project, document, lineNumber + 1);
    editor.getCaretModel().moveToOffset(caret);
    return true;
  }

  @Override
  public EnterHandlerDelegate.Result getNextAction() {
    // The standard handler still inserts the line break at the caret.
    return EnterHandlerDelegate.Result.Continue;
  }
}
