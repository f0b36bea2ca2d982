/*
 * Splits a PHP string literal at the caret into two literals joined by the concatenation operator.
 * isAvailable decides whether the split is offered from the element under the caret, and invoke
 * then inserts a closing quote, " . ", any b/B prefix and an opening quote at the caret. Both
 * methods first walk up to the piece directly under the STRING node with getInnerStringElement.
 * After the insert, invoke commits the document and reformats the affected span.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import org.jetbrains.annotations.NotNull;

public class PhpSmartLineSplitIntention extends PsiElementBaseIntentionAction {
  public static final String TEXT = PhpBundle.message("intention.line.split");
  static final char SINGLE_QUOTE = '\'';
  static final char DOUBLE_QUOTE = '\"';

  @NotNull
  public String getFamilyName() {
    return TEXT;
  }

  @NotNull
  public String getText() {
    return TEXT;
  }

  public void invoke(@NotNull final Project project, final Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    // Climbs from the caret element to the piece whose parent is the STRING node, so the node type
    // and parent text below describe that piece rather than a nested token.
    element = getInnerStringElement(element);
    final ASTNode node = element.getNode();
    // Defaults to double quotes and switches to single quotes only for a single-quoted literal
    // token or a closing single quote, so the inserted quotes match the literal.
    char newQuote = DOUBLE_QUOTE;
    if (PhpPsiUtil.isOfType(node, PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE) || PhpPsiUtil.isOfType(node, PhpTokenTypes.chRSINGLE_QUOTE)) {
      newQuote = SINGLE_QUOTE;
    }
    String binary = "";
    final Document document = editor.getDocument();

    // The range is taken before the insertion, so its end offset is widened later by the inserted
    // length.
    final TextRange range = element.getTextRange();
    final CaretModel model = editor.getCaretModel();
    final int position = model.getOffset();
    final PsiElement stringLiteral = element.getParent();
    // A binary prefix is repeated on the second half so both halves stay binary; e.g. with the
    // caret after "a" in b'abc' the result is b'a' . b'bc'.
    if (stringLiteral.getText().startsWith("b")) {
      binary = "b";
    }
    if (stringLiteral.getText().startsWith("B")) {
      binary = "B";
    }
    String toInsert = String.valueOf(newQuote) + " . " + binary + newQuote;
    document.insertString(position, toInsert);
    PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);
    final PsiFile file = element.getContainingFile();
    // The PSI must match the edited document before the file is reformatted.
    psiDocumentManager.commitDocument(editor.getDocument());
    // Without a prefix the inserted text is five characters, so the reformatted span is the old
    // literal range plus five.
    CodeStyleManager.getInstance(project).reformatText(file, range.getStartOffset(), range.getEndOffset() + toInsert.length());
  }

  public boolean isAvailable(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) {
      return false;
    }

    final ASTNode node = element.getNode();
    if (node == null) return false;

    PsiElement innerString = getInnerStringElement(element);
    // Short-circuiting checks the tree parent before isClassField reads the grandparent; strings
    // inside class field declarations are excluded.
    if (innerString.getNode().getTreeParent() == null || isClassField(innerString.getNode())) return false;

    if (isStringLiteral(innerString.getNode())) {
      return true;
    }
    else {
      // Pieces other than plain literal tokens are offered only when the caret sits exactly at
      // their start, with no brace beside them and not on an opening quote.
      return innerString.getNode().getStartOffset() == editor.getCaretModel().getOffset() &&
             !prevSiblingIsLeftBrace(innerString.getNode()) &&
             !nextSiblingIsRightBrace(innerString.getNode()) &&
             !PhpPsiUtil.isOfType(element, PhpTokenTypes.chLSINGLE_QUOTE) &&
             !PhpPsiUtil.isOfType(element, PhpTokenTypes.chLDOUBLE_QUOTE);
    }
  }

  private static boolean isClassField(ASTNode node) {
    // Assumes the node has a tree parent; isAvailable checks this before calling.
    ASTNode parent = node.getTreeParent().getTreeParent();
    return parent != null && parent.getElementType() == PhpStubElementTypes.CLASS_FIELD;
  }

  private static PsiElement getInnerStringElement(PsiElement element) {
    PsiElement innerString = element;
    // A single-quoted literal token is returned as is. Any other element climbs until its parent
    // is a STRING node, or returns the topmost element if none is found.
    if (!PhpPsiUtil.isOfType(element, PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE)) {
      while (innerString.getNode().getTreeParent() != null &&
             innerString.getNode().getTreeParent().getElementType() != PhpElementTypes.STRING) {
        innerString = innerString.getParent();
      }
    }
    return innerString;
  }

  private static boolean isStringLiteral(ASTNode node) {
    // True only when the type is one of the two literal token types.
    return !(node.getElementType() != PhpTokenTypes.STRING_LITERAL &&
             node.getElementType() != PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE);
  }

  private static boolean nextSiblingIsRightBrace(ASTNode node) {
    // A node that is itself a right brace also counts.
    if (node.getElementType() == PhpTokenTypes.chRBRACE) return true;
    ASTNode nextSibling = node.getTreeNext();
    if (nextSibling != null) return nextSibling.getElementType() == PhpTokenTypes.chRBRACE;
    return false;
  }

  private static boolean prevSiblingIsLeftBrace(ASTNode node) {
    ASTNode prevSibling = node.getTreePrev();
    if (prevSibling != null) return prevSibling.getElementType() == PhpTokenTypes.chLBRACE;
    return false;
  }

}
