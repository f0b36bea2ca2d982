/*
 * Converts a PHP string literal between single and double quotes. isAvailable and the public
 * isStringLiteral test decide whether the caret element is part of a literal. invoke then finds
 * the literal's text and strips any b/B prefix and both quotes. It stops with an error if the
 * content cannot be converted, rewrites the escapes for the other quote style, and swaps the
 * enclosing StringLiteralExpression for one parsed from the new text. createTextWithChangedQuotes
 * performs the same text conversion on a plain string, without touching the PSI.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.util.PhpStringUtil;

import org.jetbrains.annotations.NotNull;

public class PhpReplaceQuotesIntention extends PsiElementBaseIntentionAction {

  public static final String TEXT = "Replace quotes";

  public boolean isAvailable(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) {
      return false;
    }

    return isStringLiteral(element);
  }

  /**
   * Accepts a literal token, any child of a STRING node, or an element whose grandparent is a
   * StringLiteralExpression.
   */
  public static boolean isStringLiteral(@NotNull PsiElement element) {
    final ASTNode node = element.getNode();
    if (node == null) return false;

    final IElementType type = node.getElementType();
    final IElementType parentType = node.getTreeParent().getElementType();

    return type == PhpTokenTypes.STRING_LITERAL ||
           parentType == PhpElementTypes.STRING ||
           type == PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE ||
           element.getParent() != null && element.getParent().getParent() instanceof StringLiteralExpression;
  }

  @NotNull
  public String getFamilyName() {
    return TEXT;
  }

  @NotNull
  public String getText() {
    return TEXT;
  }

  public void invoke(@NotNull final Project project, final Editor editor, @NotNull final PsiElement fileElement) throws IncorrectOperationException {
    PsiElement element = fileElement;
    boolean isDoubleQuote = false;

    // The quote style is read from the caret element: the single-quoted literal token or either
    // single-quote delimiter means single quotes, and anything else means double quotes.
    if (!PhpPsiUtil.isOfType(element, PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE) &&
        !PhpPsiUtil.isOfType(element, PhpTokenTypes.chRSINGLE_QUOTE) &&
        !PhpPsiUtil.isOfType(element, PhpTokenTypes.chLSINGLE_QUOTE)) {
      isDoubleQuote = true;
    }

    // The condition reduces to "the element is not a single-quote delimiter". The loop runs only
    // for double quotes and climbs to the STRING element, so a single-quoted literal token stays
    // where it is.
    if (isDoubleQuote || (!isDoubleQuote && !(PhpPsiUtil.isOfType(element, PhpTokenTypes.chRSINGLE_QUOTE)
                                              || PhpPsiUtil.isOfType(element, PhpTokenTypes.chLSINGLE_QUOTE)))) {
      while (isDoubleQuote && !PhpPsiUtil.isOfType(element, PhpElementTypes.STRING)) {
        PsiElement parent = element.getParent();
        element = (parent);
      }
    }
    else {
      // On a single-quote delimiter, moves to the previous sibling when one exists.
      PsiElement prevSibling = PhpPsiUtil.getPrevSibling(element);
      if (prevSibling != null) {
        element = prevSibling;
      }
    }

    String data;
    // For single quotes the parent's text is the whole literal, including quotes and prefix. For
    // double quotes the STRING element's own text is.
    if (!isDoubleQuote) {
      PsiElement parent = element.getParent();
      data = parent.getText();
    }
    else {
      data = element.getText();
    }
    String isBinary = "";
    if (data.startsWith("b") || data.startsWith("B")) {
      isBinary = data.substring(0, 1);
    }
    // Strips the prefix and both quotes; e.g. for b'it\'s' the prefix is b, so substring(2, length
    // - 1) gives it\'s.
    data = data.substring(1 + isBinary.length(), data.length() - 1);
    final char SINGLE_QUOTE = '\'';
    final char DOUBLE_QUOTE = '"';

    final ASTNode node = element.getNode();

    char newQuote = SINGLE_QUOTE;
    // A single-quoted literal token or an opening single quote becomes double-quoted, and
    // everything else becomes single-quoted. oldQuote is always the opposite of newQuote.
    if (node.getElementType() == PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE ||
        node.getElementType() == PhpTokenTypes.chLSINGLE_QUOTE) newQuote = DOUBLE_QUOTE;
    final char oldQuote = (newQuote == DOUBLE_QUOTE? SINGLE_QUOTE : DOUBLE_QUOTE);

    // Stops with a message when the content cannot be unescaped for the current quote style, or
    // when it interpolates a variable, which single quotes would turn into plain text.
    if (!PhpStringUtil.isUnescapableText(data, oldQuote == SINGLE_QUOTE) ||
        isDoubleQuote && PsiTreeUtil.findChildOfType(element, Variable.class) != null) {
      PhpQuickFixBase.showErrorMessage(project, PhpBundle.message("intention.replace.quotes"), element);
      return;
    }

    data = escapeString(editor, data, newQuote, oldQuote);

    String result = isBinary + newQuote + data + newQuote;

    // The new literal is built by parsing the rebuilt text, not by editing the old node.
    final PsiElement newElement = PhpPsiElementFactory.createPhpPsiFromText(element.getProject(),
                                                                            StringLiteralExpression.class, result);

    // The enclosing StringLiteralExpression is swapped within its tree parent; when none is found,
    // nothing is changed.
    final PsiElement parent = PhpPsiUtil.getParentByCondition(node.getPsi(), false, StringLiteralExpression.INSTANCEOF);
    if (parent!= null) {
      final ASTNode rs = parent.getNode();
      final ASTNode tempNode = rs.getTreeParent();

      tempNode.replaceChild(rs, newElement.getNode());
    }

  }

  /**
   * The whole literal text (quotes and any b prefix included) written with the other kind of
   * quotes, escaped the way invoke() does it.
   */
  public static @NotNull String createTextWithChangedQuotes(@NotNull String text, boolean singleQuote) {
    String prefix = text.startsWith("b") || text.startsWith("B") ? text.substring(0, 1) : "";
    String data = text.substring(1 + prefix.length(), text.length() - 1);
    // singleQuote describes the input, so the output uses the other quote. Content is unescaped
    // with the input's rules and escaped with the output's rules.
    char newQuote = singleQuote ? '"' : '\'';
    data = PhpStringUtil.escapeText(PhpStringUtil.unescapeText(data, singleQuote), !singleQuote, '\n', '\t');
    return prefix + newQuote + data + newQuote;
  }

  public String escapeString(Editor editor, String text, char newQuote, char oldQuote) {
    // Unescaping with the old quote's rules gives the raw content, which is then escaped with the
    // new quote's rules, so escapes are converted rather than copied.
    String temp = PhpStringUtil.unescapeText(text, (oldQuote == '\''));
    return PhpStringUtil.escapeText(temp, (newQuote == '\''), '\n', '\t');
  }

}
