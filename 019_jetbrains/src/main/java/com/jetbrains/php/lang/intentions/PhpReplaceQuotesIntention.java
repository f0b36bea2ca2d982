/*
 * Offers to flip a PHP string literal between single and double quotes. isAvailable decides from
 * the element under the caret, and invoke climbs to the enclosing StringLiteralExpression. Heredoc
 * and nowdoc strings are left alone, and text that cannot be re-escaped for the target quote gets
 * an error message. Otherwise createLiteralWithChangedQuotes unescapes the body for the old quote,
 * escapes it for the new one, and parses the result into a fresh literal that replaces the old
 * node in its parent.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.intentions.stringDoc.PhpHeredocToStringIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.util.PhpStringUtil;

import org.jetbrains.annotations.NotNull;

public class PhpReplaceQuotesIntention extends PsiElementBaseIntentionAction {
  @IntentionName
  @IntentionFamilyName
  public static final String TEXT = PhpBundle.message("replace.quotes");
  private static final char SINGLE_QUOTE = '\'';
  private static final char DOUBLE_QUOTE = '"';

  @Override
  public boolean isAvailable(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) {
      return false;
    }
    return isStringLiteral(element);
  }

  /**
   * True when the element is a string token, a child of a STRING node, a single-quoted string
   * token, or sits two levels below a StringLiteralExpression, so the caret can be on the token
   * itself or inside an interpolated part.
   */
  public static boolean isStringLiteral(@NotNull final PsiElement element) {
    final ASTNode node = element.getNode();
    if (node == null) {
      return false;
    }
    final IElementType type = node.getElementType();
    final IElementType parentType = node.getTreeParent().getElementType();
    return type == PhpTokenTypes.STRING_LITERAL ||
           parentType == PhpElementTypes.STRING ||
           type == PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE ||
           element.getParent() != null && element.getParent().getParent() instanceof StringLiteralExpression;
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return TEXT;
  }

  @NotNull
  @Override
  public String getText() {
    return TEXT;
  }

  @Override
  public void invoke(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element)
    throws IncorrectOperationException {
    final StringLiteralExpression string = (StringLiteralExpression)PhpPsiUtil
      .getParentByCondition(element, false, StringLiteralExpression.INSTANCEOF);
    if (string == null || string.isHeredoc() || PhpHeredocToStringIntention.isNowdoc(string)) {
      return;
    }

    // The check runs against the quote being switched to, so a body that has no form in that quote
    // style is reported instead of silently changed.
    if (!PhpStringUtil.isUnescapableText(string.getText(), getNewQuote(string) == DOUBLE_QUOTE)) {
      PhpQuickFixBase.showErrorMessage(string.getProject(), PhpBundle.message("intention.replace.quotes"), string);
      return;
    }

    PsiElement newElement = createLiteralWithChangedQuotes(string);

    // The swap happens at the AST level in the literal's parent, so the parsed literal takes the
    // old one's place in the tree.
    final ASTNode parentNode = string.getNode();
    final ASTNode tempNode = parentNode.getTreeParent();
    tempNode.replaceChild(parentNode, newElement.getNode());
  }

  /**
   * Also public for other callers; it needs a non-heredoc literal whose text ends with a closing
   * quote.
   */
  public static StringLiteralExpression createLiteralWithChangedQuotes(@NotNull StringLiteralExpression string) {
    final char newQuote = getNewQuote(string);
    final char oldQuote = newQuote == DOUBLE_QUOTE ? SINGLE_QUOTE : DOUBLE_QUOTE;

    // unquote current string
    String data = string.getText();
    // A leading b or B marks a binary string; it is kept verbatim and put back in front of the new
    // quotes, e.g. b"x" keeps its b prefix.
    String isBinary = "";
    if (data.startsWith("b") || data.startsWith("B")) {
      isBinary = data.substring(0, 1);
    }
    // Drops the prefix and opening quote at the front and the closing quote at the end, e.g.
    // b"a'c" leaves a'c.
    data = data.substring(1 + isBinary.length(), data.length() - 1);

    // replace quotes
    data = escapeString(data, newQuote, oldQuote);

    // create string literal from text
    final String text = isBinary + newQuote + data + newQuote;
    return PhpPsiElementFactory
      .createPhpPsiFromText(string.getProject(), StringLiteralExpression.class, text);
  }

  /**
   * Anything not single-quoted goes to single quotes, and single-quoted goes to double, so
   * applying the intention twice returns to the original style.
   */
  private static char getNewQuote(@NotNull StringLiteralExpression string) {
    return !string.isSingleQuote() ? SINGLE_QUOTE : DOUBLE_QUOTE;
  }

  /**
   * The body is first unescaped with the old quote's rules, then escaped with the new quote's
   * rules, passing newline and tab as the characters to escape.
   */
  private static String escapeString(final String t, final char newQuote, final char oldQuote) {
    String temp = PhpStringUtil.unescapeText(t, oldQuote == SINGLE_QUOTE);
    return PhpStringUtil.escapeText(temp, newQuote == SINGLE_QUOTE, '\n', '\t');
  }
}
