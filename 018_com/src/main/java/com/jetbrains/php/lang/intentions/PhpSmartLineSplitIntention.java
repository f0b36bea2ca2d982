/*
 * Splits a PHP string literal at the caret into two literals of the same quote style, joined by
 * the concatenation operator. isAvailable first narrows the PSI element to the inner string
 * element. It then rejects tree roots and class field initialisers, and accepts literal tokens or,
 * failing that, a caret at the element's start that is not next to a brace. invoke inserts quote,
 * " . ", quote at the caret and commits the document. It then reformats the original literal's
 * range, widened by the inserted text.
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
 * Splits a string at the caret into two concatenated string literals.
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
  @Override
  public String getText() {
    return TEXT;
  }

  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    element = getInnerStringElement(element);
    ASTNode node = element.getNode();

    // Single quote is used only for a single-quoted literal token; every other element, including
    // one reached by climbing the tree, gets a double quote.
    char newQuote = SINGLE_QUOTE;
    if (node.getElementType() != PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE)
      newQuote = DOUBLE_QUOTE;

    Document document = editor.getDocument();
    // The range is captured before the insert; the start offset still holds afterwards, and only
    // the end needs widening by the splitter length.
    TextRange oldRange = element.getTextRange();
    CaretModel caret = editor.getCaretModel();
    int currentOffset = caret.getOffset();

    // The splitter is always 5 characters, so caret in 'abc|def' yields 'abc' . 'def'.
    String splitterSequence = newQuote + " . " + newQuote;
    document.insertString(currentOffset, splitterSequence);

    PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
    PsiFile psiFile = element.getContainingFile();
    // The PSI must match the edited document before reformatText, which works on the PSI file.
    documentManager.commitDocument(editor.getDocument());

    CodeStyleManager codeStyleManager = CodeStyleManager.getInstance(project);
    // For an original range 10..18 the reformat covers 10..23.
    codeStyleManager.reformatText(psiFile, oldRange.getStartOffset(), oldRange.getEndOffset() + splitterSequence.length());
  }

  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element))
      return false;

    ASTNode node = element.getNode();
    if (node == null) {
      return false;
    }

    element = getInnerStringElement(element);

    // isClassField reads the grandparent, so a node without a parent is rejected before that call.
    if (element.getNode().getTreeParent() == null || isClassField(element.getNode()))
      return false;

    if (isStringLiteral(element.getNode()))
      return true;

    // Non-literal tokens qualify only when the caret sits exactly at the element's start offset
    // and no { or } token borders it.
    return element.getNode().getStartOffset() == editor.getCaretModel().getOffset() &&
           !prevSiblingIsLeftBrace(element.getNode()) &&
           !nextSiblingIsRightBrace(element.getNode());
  }

  /**
   * Compares the grandparent's type with the class field type; callers must ensure the node has a
   * parent.
   */
  private static boolean isClassField(ASTNode node) {
    return node.getTreeParent().getTreeParent().getElementType() == PhpStubElementTypes.CLASS_FIELD;
  }

  /**
   * A single-quoted literal token is returned as is; any other element climbs until its parent is
   * a STRING node or it reaches the tree root.
   */
  private static PsiElement getInnerStringElement(PsiElement element) {
    PsiElement parent = element;
    if (element.getNode().getElementType() != PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE) {
      while (parent.getNode().getTreeParent() != null && parent.getNode().getTreeParent().getElementType() != PhpElementTypes.STRING) {
        parent = parent.getParent();
      }
    }

    element = parent;
    return element;
  }

  private static boolean isStringLiteral(ASTNode node) {
    return node.getElementType() == PhpTokenTypes.STRING_LITERAL || node.getElementType() == PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE;
  }

  private static boolean nextSiblingIsRightBrace(ASTNode node) {
    // The node itself being a right brace also counts.
    if (node.getElementType() == PhpTokenTypes.chRBRACE) return true;
    ASTNode treeNext = node.getTreeNext();
    if (treeNext != null) {
      return treeNext.getElementType() == PhpTokenTypes.chRBRACE;
    }
    return false;
  }

  private static boolean prevSiblingIsLeftBrace(ASTNode node) {
    ASTNode treePrev = node.getTreePrev();
    if (treePrev != null) {
      return treePrev.getElementType() == PhpTokenTypes.chLBRACE;
    }
    return false;
  }
}
