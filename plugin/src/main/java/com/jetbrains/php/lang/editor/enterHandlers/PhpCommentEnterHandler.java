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
 * Enter inside a block comment (not a doc comment) continues it with a leading asterisk on the
 * new line.
 */
public class PhpCommentEnterHandler extends PhpEnterHandlerBase {
  @Override
  public boolean beforeEnter(@NotNull PsiFile file,
                             @NotNull Editor editor,
                             @NotNull DataContext dataContext,
                             @NotNull Project project,
                             @NotNull Document document,
                             int lineNumber,
                             int caret,
                             @NotNull PsiElement elementAt) {
    if (!BasicPhpPsiUtil.isOfType(elementAt, C_STYLE_COMMENT)) {
      return false;
    }
    int start = elementAt.getTextRange().getStartOffset();
    int end = elementAt.getTextRange().getEndOffset();
    String text = elementAt.getText();
    // Only strictly between the opening and the closing delimiters of a finished comment.
    if (!text.endsWith("*/") || caret < start + 2 || caret > end - 2) {
      return false;
    }
    int lineStart = document.getLineStartOffset(document.getLineNumber(start));
    CharSequence chars = document.getCharsSequence();
    StringBuilder indent = new StringBuilder();
    for (int i = lineStart; i < start && (chars.charAt(i) == ' ' || chars.charAt(i) == '\t'); i++) {
      indent.append(chars.charAt(i));
    }
    document.insertString(caret, "\n" + indent + " * ");
    editor.getCaretModel().moveToOffset(caret + indent.length() + 4);
    return true;
  }

  @Override
  public EnterHandlerDelegate.Result getNextAction() {
    // The line break is already inserted.
    return EnterHandlerDelegate.Result.Stop;
  }
}
