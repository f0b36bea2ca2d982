/*
 * Converts a heredoc or nowdoc back to a quoted string literal, the reverse of the
 * string-to-heredoc intention. Both isAvailable and invoke only act when the caret element's
 * direct parent is a StringLiteralExpression of type HEREDOC, and isNowdoc picks single or double
 * quotes. invoke joins the doc's children, leaving out the start and end tokens, and escapes them
 * for the target quote. It parses the result inside an assignment and swaps the new literal in for
 * the doc expression.
 */
package com.jetbrains.php.lang.intentions.stringDoc;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import org.jetbrains.annotations.NotNull;

public class PhpHeredocToStringIntention extends PsiElementBaseIntentionAction {
  public static final String FAMILY_NAME = "Convert HEREDOC/NOWDOC to string literal";
  public static final String HEREDOC_NAME = "Convert HEREDOC to string literal";
  public static final String NOWDOC_NAME = "Convert NOWDOC to string literal";

  static final char SINGLE_QUOTE = '\'';
  static final char DOUBLE_QUOTE = '"';

  public PhpHeredocToStringIntention() {
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return FAMILY_NAME;
  }

  public void invoke(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element) throws IncorrectOperationException {
    // Only the direct parent is checked, so the caret element must be a direct child of the
    // heredoc node.
    PsiElement docBegin = element.getParent();
    if (docBegin instanceof StringLiteralExpression) {
      final ASTNode docNode = docBegin.getNode();
      if (docNode != null && docNode.getElementType() == PhpElementTypes.HEREDOC) {
        final ASTNode[] elements = docNode.getChildren(null);

        final char quoteType = isNowdoc(docBegin) ? SINGLE_QUOTE : DOUBLE_QUOTE;
        final String content = getEscapedContent(elements, quoteType);
        // Wrapping in an assignment makes the text a parseable statement; the first
        // StringLiteralExpression is taken, and a null result leaves the document unchanged.
        final PsiElement literal = PhpPsiElementFactory.createFirstFromText(project, StringLiteralExpression.class,
                                                                            "$a = " + quoteType + content + quoteType);
        if (literal != null) {
          docBegin.replace(literal);
        }
      }
    }
  }

  /**
   * VARIABLE nodes are copied unescaped so interpolation still works inside double quotes; all
   * other parts between the start and end tokens pass through escapeSymbols.
   */
  public static String getEscapedContent(final ASTNode[] elements, final char quoteType) {
    String answer = "";
    for (final ASTNode it : elements) {
      if (it.getElementType() != PhpTokenTypes.HEREDOC_START && it.getElementType() != PhpTokenTypes.HEREDOC_END) {
        if (it.getElementType() != PhpStubElementTypes.VARIABLE) {
          answer += escapeSymbols(it.getText(), quoteType);
        } else {
          answer += it.getText();
        }
      }
    }
    return answer;
  }

  public static String escapeSymbols(String arg, final char quoteType) {
    final char[] chars = arg.toCharArray();
    final StringBuilder answer = new StringBuilder();
    // True right after an unpaired backslash, so in a\\"b the second backslash resets it and the
    // quote gets a single added backslash, giving a\\\"b.
    boolean escaping = false;
    for (final char it : chars) {
      if (quoteType == '"') {
        // Heredoc escapes mean the same inside double quotes and are kept; the quote gets a
        // preceding backslash, and one more where a heredoc backslash stands before it: a\"b
        // becomes a\\\"b.
        if (it == quoteType) answer.append(escaping ? "\\\\" : "\\");
        escaping = it == '\\' && !escaping;
      }
      // For single quotes both the quote and a backslash get a preceding backslash, e.g. a'b\c
      // becomes a\'b\\c.
      else if (it == quoteType || it == '\\') answer.append('\\');
      answer.append(it);
    }
    return answer.toString();
  }

  public boolean isAvailable(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) return false;
    final ASTNode node = element.getNode();
    if (node == null) return false;

    PsiElement docBegin = element.getParent();
    if (docBegin instanceof StringLiteralExpression &&
        docBegin.getNode().getElementType() == PhpElementTypes.HEREDOC) {
      if (isNowdoc(docBegin)) {
        setText(NOWDOC_NAME);
      }
      else {
        setText(HEREDOC_NAME);
      }
      return true;
    }
    return false;
  }

  /**
   * Check if docBegin element is HEREDOC or NOWDOC
   * @param docBegin string literal expression whose first child is the doc start token
   * @return true if NOWDOC
   */
  public static boolean isNowdoc(@NotNull PsiElement docBegin) {
    //we need a real HEREDOC_START, not just '<<<'
    PsiElement docStart = docBegin.getFirstChild();
    if (PhpPsiUtil.isOfType(docStart, PhpTokenTypes.HEREDOC_START)) {
      String docStartText = docStart.getText();
      // Starts after the three characters of <<< and skips spaces, so <<< 'EOT' reaches the quote
      // at index 4 and counts as a nowdoc.
      int counter = 3;
      while (counter < docStartText.length() && docStartText.charAt(counter) == ' ') {
        counter++;
      }
      if  (counter < docStartText.length() && docStartText.charAt(counter) == '\'') {
        return true;
      }
    }
    return false;
  }
}
