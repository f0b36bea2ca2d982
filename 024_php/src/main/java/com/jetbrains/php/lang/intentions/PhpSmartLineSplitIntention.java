/*
 * Splits a PHP string literal at the caret into two concatenated literals. isAvailable and invoke
 * both use getInnerStringElement to climb from the element under the caret to the direct child of
 * the enclosing STRING node. isAvailable accepts plain literal tokens anywhere, and other tokens
 * only when the caret sits at their start and they are not next to interpolation braces. invoke
 * inserts quote, " . ", quote at the caret, commits the document, then reformats the old literal
 * range widened by the inserted length.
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

import org.jetbrains.annotations.NotNull;

/**
 * Splits a string literal at the caret into two concatenated literals
 * by inserting a closing quote, a concatenation operator and an opening quote.
 */
public class PhpSmartLineSplitIntention extends PsiElementBaseIntentionAction {
  public static final String TEXT = PhpBundle.message("intention.line.split");

  static final char SINGLE_QUOTE = '\'';
  static final char DOUBLE_QUOTE = '"';

  @NotNull
  public String getFamilyName() {
    return TEXT;
  }

  @NotNull
  public String getText() {
    return TEXT;
  }

  public void invoke(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element) throws IncorrectOperationException {
    PsiElement innerElement = getInnerStringElement(element);
    final ASTNode node = innerElement.getNode();
    // Every type other than the single-quoted literal gets a double quote, so with the caret
    // between b and c of 'abc' the text becomes 'ab' . 'c'.
    final char ch = node.getElementType() != PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE ?
                    DOUBLE_QUOTE :
                    SINGLE_QUOTE;

    final Document document = editor.getDocument();
    // Read before the insert, so it holds the literal's old extent; the reformat call adds the
    // inserted length to its end to cover the grown text.
    TextRange rangeToReformat = innerElement.getTextRange();
    CaretModel caretModel = editor.getCaretModel();
    final int caretOffset = caretModel.getOffset();
    // Always five characters, e.g. "\" . \"", so the reformat end is the old end plus 5.
    final String toInsert = ch + " . " + ch;
    document.insertString(caretOffset, toInsert);

    PsiDocumentManager docManager = PsiDocumentManager.getInstance(project);
    final PsiFile file = innerElement.getContainingFile();
    // The commit makes the PSI file match the inserted text before CodeStyleManager reformats it.
    docManager.commitDocument(editor.getDocument());

    CodeStyleManager
      .getInstance(project).reformatText(file, rangeToReformat.getStartOffset(), rangeToReformat.getEndOffset() + toInsert.length());
  }

  public boolean isAvailable(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) return false;
    final ASTNode node = element.getNode();
    if (node == null) return false;
    final PsiElement innerElement = getInnerStringElement(element);
    // A null parent means the climb reached the tree root without meeting a STRING node; it also
    // guards isClassField, which reads the parent's parent.
    if (innerElement.getNode().getTreeParent() == null) return false;

    if (isClassField(innerElement.getNode())) return false;

    if (isStringLiteral(innerElement.getNode())) return true;
    // Non-literal tokens, such as parts of an interpolated string, qualify only with the caret at
    // their first character and with no { directly before and no } as the node or directly after
    // it.
    return innerElement.getNode().getStartOffset() == editor.getCaretModel().getOffset() && !prevSiblingIsLeftBrace(innerElement.getNode()) &&
           !nextSiblingIsRightBrace(innerElement.getNode());
  }

  private static boolean isClassField(ASTNode node) {
    ASTNode parent0 = node.getTreeParent().getTreeParent();
    return parent0 != null && parent0.getElementType() == PhpStubElementTypes.CLASS_FIELD;
  }

  /**
   * Single-quoted tokens are returned unchanged; anything else climbs until its parent is a STRING
   * node or it has no parent, and the starting element is returned as is if it is already such a
   * child.
   */
  private static PsiElement getInnerStringElement(@NotNull final PsiElement element) {
    PsiElement innerElement = element;
    if (element.getNode().getElementType() != PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE) {
      while (innerElement.getNode().getTreeParent() != null &&
             innerElement.getNode().getTreeParent().getElementType() != PhpElementTypes.STRING) {
        innerElement = innerElement.getParent();
      }
    }
    return innerElement;
  }

  private static boolean isStringLiteral(@NotNull final ASTNode node) {
    // The double negation is true exactly when the type is STRING_LITERAL or
    // STRING_LITERAL_SINGLE_QUOTE.
    return !(node.getElementType() != PhpTokenTypes.STRING_LITERAL && node.getElementType() != PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE);
  }

  private static boolean nextSiblingIsRightBrace(@NotNull final ASTNode node) {
    // The node itself being } counts as a right brace, not only its next sibling.
    if (node.getElementType() == PhpTokenTypes.chRBRACE) return true;
    final ASTNode nextSibling = node.getTreeNext();
    if (nextSibling != null) {
      return nextSibling.getElementType() == PhpTokenTypes.chRBRACE;
    }
    return false;
  }

  private static boolean prevSiblingIsLeftBrace(@NotNull final ASTNode node) {
    final ASTNode prevSibling = node.getTreePrev();
    if (prevSibling != null) {
      return prevSibling.getElementType() == PhpTokenTypes.chLBRACE;
    }
    return false;
  }
}
