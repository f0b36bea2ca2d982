/*
 * Toggles a PHP string literal between single and double quotes. isAvailable accepts a string
 * token, or an element whose grandparent is a string literal expression. invoke locates the whole
 * literal, adjusts the escaping of its body for the other quote and replaces the node with a
 * freshly parsed literal.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import org.jetbrains.annotations.NotNull;

public class PhpReplaceQuotesIntention extends PsiElementBaseIntentionAction {
  public static final String TEXT = "Replace quotes";

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(project, editor, element)) {
      return false;
    }

    ASTNode node = element.getNode();
    if(node == null) {
      return false;
    }

    final IElementType type = node.getElementType();

    return type == PhpTokenTypes.STRING_LITERAL
      || type == PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE
        || element.getParent() != null && element.getParent().getParent() instanceof StringLiteralExpression;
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
  public void invoke(@NotNull Project project, Editor editor, PsiFile file) throws IncorrectOperationException {
    int offset = editor.getCaretModel().getOffset();
    PsiElement element = file.findElementAt(offset);
    // When the caret sits just after the closing quote, the token at the offset is not part of the
    // string, so the token of the previous character is tried.
    if (offset > 0 && (element == null || !isAvailable(project, editor, element))) {
      element = file.findElementAt(offset - 1);
    }

    // Unless the token is already a single-quoted literal, the code climbs to the STRING node so
    // that the replacement covers the whole literal.
    if(element.getNode().getElementType() != PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE) {
      while(element.getNode().getElementType() != PhpElementTypes.STRING) {
        element = element.getParent();
      }
    }

    String stringValue = element.getText();
    // Drops the first and last characters, which are the delimiting quotes.
    stringValue = stringValue.substring(1, stringValue.length() -1);

    ASTNode old = element.getNode();
    // oldQuote is the quote the new literal is written with. For the double-quoted literal "it's
    // \"x\"", oldQuote is ' and the body it's \"x\" becomes it\'s "x", which is written out as
    // 'it\'s "x"'.
    char oldQuote = old.getElementType() != PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE ? '\'' : '\"';
    char newQuote = oldQuote == '"' ? '\'' : '"';

    stringValue = stringValue.replace(String.valueOf(oldQuote), "\\" + oldQuote);
    stringValue = stringValue.replace("\\" + newQuote, String.valueOf(newQuote));

    PsiElement newElement = PhpPsiElementFactory.createFromText(element.getProject(), StringLiteralExpression.class, oldQuote + stringValue + oldQuote);

    ASTNode newNode = newElement.getNode();
    old.getTreeParent().replaceChild(old, newNode);
  }
}
