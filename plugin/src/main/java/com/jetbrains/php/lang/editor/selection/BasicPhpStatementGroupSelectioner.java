/*
 * Selects the lines inside an element's braces, leaving out the lines that hold the brace tokens.
 * It returns an empty list when either brace child is missing or when no full line lies between
 * the braces.
 */
package com.jetbrains.php.lang.editor.selection;

import com.intellij.codeInsight.editorActions.ExtendWordSelectionHandlerBase;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.SmartList;
import com.intellij.util.text.CharArrayUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class BasicPhpStatementGroupSelectioner extends ExtendWordSelectionHandlerBase {
  public List<TextRange> select(@NotNull PsiElement e, @NotNull CharSequence editorText, int cursorOffset, @NotNull Editor editor) {
    final ASTNode lbrace = e.getNode().findChildByType(PhpTokenTypes.chLBRACE);
    final ASTNode rbrace = e.getNode().findChildByType(PhpTokenTypes.chRBRACE);
    if (lbrace != null && rbrace != null) {
      // Start moves from just after the '{' to the next line break, then past any further
      // consecutive line breaks. End moves back from the '}' to the line break before it.
      int start = CharArrayUtil.shiftForwardUntil(editorText, lbrace.getTextRange().getEndOffset(), "\n");
      start = CharArrayUtil.shiftForward(editorText, start, "\n");
      int end = CharArrayUtil.shiftBackwardUntil(editorText, rbrace.getTextRange().getStartOffset(), "\n");

      if (end > start) {
        // end + 1 takes in that final line break; for example, start 20 and end 50 give the range
        // 20..51.
        return new SmartList<>(new TextRange(start, end + 1));
      }

      return Collections.emptyList();
    }

    return Collections.emptyList();
  }
}
