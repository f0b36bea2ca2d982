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
 * Enter inside a quoted string splits it into two strings joined by a concatenation, so the text
 * after the caret goes on the next line as a string of its own: 'ab|cd' becomes 'ab' . and 'cd'.
 */
public class PhpInStringEnterHandler extends PhpEnterHandlerBase {
  @Override
  public boolean beforeEnter(@NotNull PsiFile file,
                             @NotNull Editor editor,
                             @NotNull DataContext dataContext,
                             @NotNull Project project,
                             @NotNull Document document,
                             int lineNumber,
                             int caret,
                             @NotNull PsiElement elementAt) {
    if (!BasicPhpPsiUtil.isOfType(elementAt, STRING_LITERAL) && !BasicPhpPsiUtil.isOfType(elementAt, STRING_LITERAL_SINGLE_QUOTE)) {
      return false;
    }
    String text = elementAt.getText();
    int start = elementAt.getTextRange().getStartOffset();
    int end = elementAt.getTextRange().getEndOffset();
    if (text.length() < 2) {
      return false;
    }
    char quote = text.charAt(0);
    // Only a complete literal in plain quotes, with the caret strictly inside it.
    if ((quote != '\'' && quote != '"') || text.charAt(text.length() - 1) != quote || caret <= start || caret >= end) {
      return false;
    }
    document.insertString(caret, quote + " ." + quote);
    editor.getCaretModel().moveToOffset(caret + 3);
    return true;
  }

  @Override
  public EnterHandlerDelegate.Result getNextAction() {
    // The standard handler still inserts the line break at the caret.
    return EnterHandlerDelegate.Result.Continue;
  }
}
