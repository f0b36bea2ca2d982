/*
 * Offers and performs conversion of a PHP heredoc or nowdoc under the caret into an ordinary
 * quoted string literal. isAvailable confirms that the element's parent is a heredoc literal and
 * sets the action text by calling isNowdoc; invoke repeats those checks, picks single quotes for a
 * nowdoc and double quotes for a heredoc, escapes the body through getEscapedContent and
 * escapeSymbols, and replaces the literal with a freshly parsed one. A leading b or B binary
 * prefix on the opening token is kept on the new literal.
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
  final static char SINGLE_QUOTE = '\'';
  final static char DOUBLE_QUOTE = '\"';

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    PsiElement parent = element.getParent();
    if (parent instanceof StringLiteralExpression) {
      ASTNode node = parent.getNode();
      if (node != null && node.getElementType() == PhpElementTypes.HEREDOC) {
        ASTNode[] children = node.getChildren(null);
        // A nowdoc does no interpolation, so single quotes preserve its meaning; a heredoc
        // interpolates, so it needs double quotes.
        char quoteType = isNowdoc(parent) ? SINGLE_QUOTE : DOUBLE_QUOTE;
        String binary = "";
        String text = parent.getFirstChild().getText();
        if (text.startsWith("b") || text.startsWith("B")) {
          binary = text.substring(0, 1);
        }
        String content = getEscapedContent(children, quoteType);
        // The literal is wrapped in an assignment so the text parses as a statement, and the first
        // StringLiteralExpression found is the new string; if parsing yields none the original is
        // left in place.
        PsiElement literal = PhpPsiElementFactory.createFirstFromText(project, StringLiteralExpression.class,
                                                                            "$a = " + binary + quoteType + content + quoteType);
        if (literal != null) {
          parent.replace(literal);
        }
      }
    }
  }

  /**
   * Drops the opening and closing heredoc tokens and concatenates the rest in order; variable
   * nodes are copied unescaped so they still interpolate inside the double-quoted result.
   */
  public static String getEscapedContent(ASTNode[] children, char quoteType) {
    String answer = "";
    for (ASTNode it : children) {
      if ((it.getElementType() != PhpTokenTypes.HEREDOC_START) && (it.getElementType() != PhpTokenTypes.HEREDOC_END)) {
        if (it.getElementType() != PhpStubElementTypes.VARIABLE) {
          answer += escapeSymbols(it.getText(), quoteType);
        }
        else {
          answer += it.getText(); //TODO: make preparations for arrays stringification?
        }
      }
    }
    return answer;
  }

  /**
   * The escaping flag tracks whether the previous backslash is still unpaired, so "\\" leaves it
   * false and the next character is treated as unescaped; e.g. with single quotes, a\b'c becomes
   * a\\b\'c.
   */
  public static String escapeSymbols(String arg, char quoteType) {
    String answer = "";
    char[] chars = arg.toCharArray();
    boolean escaping = false;
    for (char it: chars) {
      // Escapes the chosen quote character, so with double quotes, say "hi" becomes say \"hi\".
      // A heredoc keeps a backslash before a double quote, so that backslash is doubled too.
      if (it == quoteType) {
        answer += escaping && quoteType == DOUBLE_QUOTE ? "\\\\" : "\\";
      }
      // Heredoc escapes mean the same inside double quotes, so backslashes are doubled only for single quotes.
      if (it == '\\' && quoteType != DOUBLE_QUOTE) {
        answer += '\\';
      }
      answer += it;
      escaping = it == '\\' && !escaping;
    }
    return answer;
  }


  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    // Returns false for anything other than a direct child of a heredoc-type string literal, and
    // updates the shown action name to say HEREDOC or NOWDOC before returning true.
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) return false;
    ASTNode node = element.getNode();
    if (node == null) return false;
    PsiElement parent = element.getParent();
    if (!(parent  instanceof StringLiteralExpression)){
      return false;
    }
    if(PhpPsiUtil.isOfType(parent, PhpElementTypes.HEREDOC)){
      if (isNowdoc(parent)) {
        setText(NOWDOC_NAME);
      } else {
        setText(HEREDOC_NAME);
      }
      return true;
    }
    return false;
  }

  /**
   * Starts reading after the three-character "<<<" opener, or one later when a b/B prefix precedes
   * it, skips spaces, and reports a nowdoc when the next character is a single quote; e.g. "<<<
   * 'EOT'" is a nowdoc, while "<<<EOT" is not.
   */
  public static boolean isNowdoc(@NotNull PsiElement docBegin) {
    PsiElement docStart = docBegin.getFirstChild();
    if (PhpPsiUtil.isOfType(docStart, PhpTokenTypes.HEREDOC_START)) {
      String docStartText = docStart.getText();
      int counter = 3;
      if (docStartText.startsWith("b") || docStartText.startsWith("B")) {
        counter++;
      }
      for (; (counter < docStartText.length() && docStartText.charAt(counter) == ' '); counter++) {
      }
      return (counter < docStartText.length() && docStartText.charAt(counter) == '\'');
    }
    return false;
  }

  @Override
  @NotNull
  public String getFamilyName() {
    return FAMILY_NAME;
  }
}
