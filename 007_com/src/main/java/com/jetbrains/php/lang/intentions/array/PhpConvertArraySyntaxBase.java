/*
 * Converts PHP array literals between the short [..] form and the long array(..) form as an editor
 * intention, with subclasses deciding which array expressions qualify and supplying text offsets
 * and the opening and closing strings. On invoke, the enclosing array expression is found and
 * checked. The recursive path rewrites the PSI of it and of every qualifying nested array through
 * changeSyntax. The single path edits the document text by offsets and then commits it.
 * makeReplaces applies several offset-based edits to one document, shifting each by the length
 * change of the edits applied before it.
 */
package com.jetbrains.php.lang.intentions.array;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

abstract public class PhpConvertArraySyntaxBase extends PsiElementBaseIntentionAction {

  /**
   * Toggles the syntax in place by editing PSI and returns the same expression. For short syntax
   * the keyword is inserted before the opening bracket is replaced, because that bracket serves as
   * the insertion anchor. For long syntax the keyword is the first child, the opening parenthesis
   * is its next non-whitespace sibling and the closing one is the last child; if either
   * parenthesis is missing, nothing changes.
   */
  public static PsiElement changeSyntax(ArrayCreationExpression arrayCreationExpression) {
    if (arrayCreationExpression.isShortSyntax()) {
      final PsiElement rightBracket = arrayCreationExpression.getLastChild();
      final PsiElement leftBracket = arrayCreationExpression.getFirstChild();
      final PsiElement arrayKw = PhpPsiElementFactory.createFromText(arrayCreationExpression.getProject(), PhpTokenTypes.kwARRAY, "array");
      final PsiElement lparen = PhpPsiElementFactory.createFromText(arrayCreationExpression.getProject(), PhpTokenTypes.chLPAREN, "(");
      final PsiElement rparen = PhpPsiElementFactory.createFromText(arrayCreationExpression.getProject(), PhpTokenTypes.chRPAREN, ")");

      arrayCreationExpression.addBefore(arrayKw, leftBracket);
      leftBracket.replace(lparen);
      rightBracket.replace(rparen);
    }
    else {
      final PsiElement arrayKw = arrayCreationExpression.getFirstChild();
      if (arrayKw != null) {
        final PsiElement lParen = PhpPsiUtil.getNextSiblingIgnoreWhitespace(arrayKw, true);
        final PsiElement rParen = arrayCreationExpression.getLastChild();

        if (rParen != null && lParen != null) {
          rParen.replace(PhpPsiElementFactory.createFromText(arrayCreationExpression.getProject(), PhpTokenTypes.chRBRACKET, "]"));
          lParen.replace(PhpPsiElementFactory.createFromText(arrayCreationExpression.getProject(), PhpTokenTypes.chLBRACKET, "["));
          // The keyword goes last, after the parenthesis found relative to it has been replaced.
          arrayKw.delete();
        }
      }
    }
    return arrayCreationExpression;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    invokeWithStrategy(project, element, true);
  }

  public void invokeWithStrategy(Project project, PsiElement element, boolean recursive) {
    ArrayCreationExpression arrayCreationExpression = PhpPsiUtil.getParentByCondition(element, false, ArrayCreationExpression.INSTANCEOF);
    PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
    Document document = documentManager.getDocument(element.getContainingFile());
    // Nothing happens when the element is not inside an array creation expression or the subclass
    // rejects that expression.
    if (arrayCreationExpression != null) {
      if (isAvailable(arrayCreationExpression)) {
        if (recursive) {
          recursiveReplace(arrayCreationExpression);
        }
        else {
          singleReplace(document, documentManager, arrayCreationExpression);
        }
      }
    }
  }

  private void recursiveReplace(ArrayCreationExpression arrayCreationExpression) {
    // Collection finishes before any syntax is changed, and outer arrays are converted before the
    // arrays they contain.
    List<ArrayCreationExpression> aceList = collectAllNestedArrays(arrayCreationExpression);
    for (ArrayCreationExpression arrayExpr : aceList) {
      changeSyntax(arrayExpr);
    }
  }

  /**
   * Before impl
   *
   * $array = ["blabla", "blabla", ["blabla" => "lolo","blabla" => "lolo","blabla" => "loo"], "blabla" => "babalbal", [[]]];
   *
   * After impl
   *
   * $array = array("blabla", "blabla",array("blabla" => "lolo",
   *                                         "blabla" => "lolo",
   *                                         "blabla" => "loo" ),
   *                  "blabla" => "babalbal", array(array()));
   */
  private List<ArrayCreationExpression> collectAllNestedArrays(ArrayCreationExpression arrayCreationExpression) {
    final List<ArrayCreationExpression> offsetPairs = new ArrayList<>();
    // Pre-order walk: each qualifying expression is added before its children are visited, so for
    // [[1], [2]] with all three qualifying the list is the outer array, then [1], then [2].
    arrayCreationExpression.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
        if (isAvailable(expression)) {
          offsetPairs.add(expression);
        }
        super.visitPhpArrayCreationExpression(expression);
      }
    });
    return offsetPairs;
  }

  /**
   * Decides which array expressions the action is offered on, and also filters the nested arrays
   * converted by the recursive path.
   */
  abstract boolean isAvailable(ArrayCreationExpression expression);

  public void makeReplaces(Document document, List<OffsetPair> offsetPairs) {
    /**
     * Using for correct offsets between nested array creations expression.
     */
    int sumOffset = 0;
    // Pairs are applied in list order; each later pair's offsets are moved back by the sum of what
    // earlier pairs report through getCalculatedOffset, so the list order has to match the order
    // in which earlier edits shift later text.
    for (OffsetPair offsetPair : offsetPairs) {
      makeUncommittedReplace(document,
                             offsetPair.myOffsetTriple.leftStartOffset - sumOffset,
                             offsetPair.myOffsetTriple.rightStartOffset - sumOffset,
                             offsetPair.myOffsetTriple.endOffset - sumOffset);
      sumOffset += offsetPair.myOffsetTriple.getCalculatedOffset(this);
    }
  }

  private void singleReplace(Document document, PsiDocumentManager documentManager, ArrayCreationExpression arrayCreationExpression) {
    int endOffset = getEndOffset(arrayCreationExpression);
    int leftStartOffset = getLeftStartOffset(arrayCreationExpression);
    int rightStartOffset = getRightStartOffset(arrayCreationExpression);
    // The document is committed only when the edit actually took place.
    if (document != null && makeUncommittedReplace(document, leftStartOffset, rightStartOffset, endOffset)) {
      documentManager.commitDocument(document);
    }
  }

  public boolean makeUncommittedReplace(Document document, int leftStartOffset, int rightStartOffset, int endOffset) {
    // Any negative offset, or one beyond the text length, leaves the document unchanged and
    // returns false.
    if (endOffset > -1 && leftStartOffset > -1 && rightStartOffset > -1) {
      if (document.getTextLength() >= endOffset && document.getTextLength() > rightStartOffset &&
          document.getTextLength() >= leftStartOffset) {
        // The first replacement shrinks the text by totalOffset characters, moving the closing
        // character left by that much. Example: for array(1) at offset 0, with left start 0, right
        // start 6 and open string [, totalOffset is 6-0-1 = 5, so the ) at end offset 7 is found
        // at 2 in [1) and becomes ].
        int totalOffset = rightStartOffset - leftStartOffset - openStringToInsert().length();
        document.replaceString(leftStartOffset, rightStartOffset, openStringToInsert());
        // Exactly one character is replaced, so the end offset must point at a single-character
        // closing token.
        document.replaceString(endOffset - totalOffset, endOffset - totalOffset + 1, closeStringToInsert());
        return true;
      }
    }
    return false;
  }

  /**
   * Subclasses give the start and end of the opening range that is replaced by openStringToInsert,
   * and the offset of the one-character closing token.
   */
  abstract public int getLeftStartOffset(ArrayCreationExpression arrayCreationExpression);

  abstract public int getRightStartOffset(ArrayCreationExpression arrayCreationExpression);

  abstract public int getEndOffset(ArrayCreationExpression arrayCreationExpression);

  abstract public String openStringToInsert();

  abstract String closeStringToInsert();

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    ArrayCreationExpression arrayCreationExpression = PhpPsiUtil.getParentByCondition(element, ArrayCreationExpression.INSTANCEOF);
    if (arrayCreationExpression != null && isAvailable(arrayCreationExpression)) {
      // The shown text is refreshed from getText on every availability check, and getFamilyName
      // returns the same text.
      setText(getText());
      return true;
    }
    return false;
  }

  @Override
  @NotNull
  public String getFamilyName() {
    return getText();
  }
}
