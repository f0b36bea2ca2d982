/*
 * Shared logic for intentions that switch a PHP array between array(...) and [...]. Subclasses
 * decide availability and supply token offsets and replacement strings. invoke passes the element
 * to invokeWithStrategy, which finds the enclosing array expression. It either rewrites that array
 * and each qualifying nested array through PSI via changeSyntax, or edits only that array's text
 * in the document and commits it. makeReplaces applies a sorted batch of text edits, shifting each
 * by the size change of those before it.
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
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

abstract public class PhpConvertArraySyntaxBase extends PsiElementBaseIntentionAction {

  /**
   * Picks the direction from the expression's current form, edits its PSI children in place and
   * returns the same expression object.
   */
  public static PsiElement changeSyntax(ArrayCreationExpression expression) {
    if (expression.isShortSyntax()) {
      PsiElement rightBracket = expression.getLastChild();
      PsiElement leftBracket = expression.getFirstChild();
      PsiElement arrayKw = PhpPsiElementFactory.createFromText(expression.getProject(), PhpTokenTypes.kwARRAY, "array");//create element
      PsiElement lparen = PhpPsiElementFactory.createFromText(expression.getProject(), PhpTokenTypes.chLPAREN, "(");//create element
      PsiElement rparen = PhpPsiElementFactory.createFromText(expression.getProject(), PhpTokenTypes.chRPAREN, ")");//create element
      // The keyword is added while leftBracket is still in the tree, because replace takes that
      // element out.
      expression.addBefore(arrayKw, leftBracket);

      leftBracket.replace(lparen);
      rightBracket.replace(rparen);
    }
    else {
      // In the long form, the first child is taken as the array keyword, the next non-whitespace
      // sibling as the opening parenthesis and the last child as the closing one. If either
      // parenthesis is missing, nothing changes.
      PsiElement arrayKw = expression.getFirstChild();

      if (arrayKw != null){
        PsiElement lParen = PhpPsiUtil.getNextSiblingIgnoreWhitespace(arrayKw, true);
        PsiElement rParen = expression.getLastChild();

        if (rParen != null && lParen != null) {
          rParen.replace(PhpPsiElementFactory.createFromText(expression.getProject(), PhpTokenTypes.chRBRACKET, "]"));
          lParen.replace(PhpPsiElementFactory.createFromText(expression.getProject(), PhpTokenTypes.chLBRACKET, "["));
          arrayKw.delete();
        }
      }
    }
    return expression;
  }

  /**
   * Subclass test for whether an expression is in the source form and may be converted. It is
   * applied both to the enclosing expression and to each nested one.
   */
  abstract boolean isAvailable(ArrayCreationExpression expression);
  /**
   * The three offset hooks return -1 when their token is missing, which makes
   * makeUncommittedReplace decline the edit.
   */
  abstract public int getLeftStartOffset(ArrayCreationExpression arrayCreationExpression);
  abstract public int getRightStartOffset(ArrayCreationExpression arrayCreationExpression);
  abstract public int getEndOffset(ArrayCreationExpression arrayCreationExpression);
  abstract public String openStringToInsert();
  abstract String closeStringToInsert();


  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    if (project == null) {
      throw new IllegalArgumentException(
        String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "project", "com/jetbrains/php/lang/intentions/array/PhpConvertArraySyntaxBase", "invoke"));
    }
    if (element == null) {
      throw new IllegalArgumentException(
        String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "element", "com/jetbrains/php/lang/intentions/array/PhpConvertArraySyntaxBase", "invoke"));
    }
    // Invoked from the editor, the conversion always runs recursively, so nested arrays in the
    // source form change as well.
    invokeWithStrategy(project, element, true);
  }

  public void invokeWithStrategy(Project project, PsiElement element, boolean isRecursive) {
    ArrayCreationExpression arrayCreationExpression = (ArrayCreationExpression)PhpPsiUtil
      .getParentByCondition(element, false, ArrayCreationExpression.INSTANCEOF);
    PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
    Document document = documentManager.getDocument(element.getContainingFile());
    if (arrayCreationExpression != null && isAvailable(arrayCreationExpression)) {
      if (isRecursive){
        recursiveReplace(arrayCreationExpression);
      } else {
        singleReplace(document, documentManager, arrayCreationExpression);
      }
    }
  }

  private void recursiveReplace(ArrayCreationExpression arrayCreationExpression) {
    // All targets are collected first and edited afterwards, so the tree is not changed while the
    // visitor is walking it.
    final List<ArrayCreationExpression> aceList = collectAllNestedArrays(arrayCreationExpression);
    for (ArrayCreationExpression it : aceList) {
      changeSyntax(it);
    }
  }

  private List<ArrayCreationExpression> collectAllNestedArrays(ArrayCreationExpression arrayCreationExpression) {
    final List<ArrayCreationExpression> offsetPairs = new ArrayList<ArrayCreationExpression>();
    arrayCreationExpression.accept(new PhpRecursiveElementVisitor(){
      @Override
      public void visitPhpArrayCreationExpression(ArrayCreationExpression arrayCreationExpression) {
        // An expression is added before its children are visited, so the list runs in document
        // order with outer arrays before inner ones. Children of an array that fails the test are
        // still searched.
        if (isAvailable(arrayCreationExpression)) {
          offsetPairs.add(arrayCreationExpression);
        }
        super.visitPhpArrayCreationExpression(arrayCreationExpression);
      }
    });
    return offsetPairs;
  }

  public void makeReplaces(Document document, List<OffsetPair> offsetPairs) {
    // Pairs are sorted ascending by offsetInText. Each later pair's three offsets are reduced by
    // the running sum of getCalculatedOffset values from pairs already applied, because those
    // edits changed the text before it.
    Collections.sort(offsetPairs);
    int sumOffset = 0;
    for (OffsetPair it : offsetPairs) {
      makeUncommittedReplace(document,
        it.myOffsetTriple.leftStartOffset - sumOffset,
        it.myOffsetTriple.rightStartOffset - sumOffset,
        it.myOffsetTriple.endOffset - sumOffset);
      sumOffset += it.myOffsetTriple.getCalculatedOffset(this);
    }
  }

  private void singleReplace(Document document, PsiDocumentManager documentManager, ArrayCreationExpression arrayCreationExpression) {
    int endOffset = getEndOffset(arrayCreationExpression);
    int leftStartOffset = getLeftStartOffset(arrayCreationExpression);
    int rightStartOffset = getRightStartOffset(arrayCreationExpression);
    if (document != null) {
      // The document is committed only when the edit was made, so PSI and text agree again.
      if (makeUncommittedReplace(document, leftStartOffset, rightStartOffset, endOffset)) {
        documentManager.commitDocument(document);
      }
    }
  }

  public boolean makeUncommittedReplace(Document document, int leftStartOffset, int rightStartOffset, int endOffset) {
    // All three offsets must be non-negative and within the document. The strict test on
    // rightStartOffset keeps at least one character after the opening token.
    if (endOffset > -1 && leftStartOffset > -1 && rightStartOffset > -1 &&
      document.getTextLength() >= endOffset && document.getTextLength() > rightStartOffset &&
        document.getTextLength() >= leftStartOffset) {
      // totalOffset is how much the opening edit shrinks the text. For array(1), it is 6 - 0 - 1 =
      // 5, so the closing parenthesis at 7 is found at 2 in [1) and replaced there. For [1] going
      // to array(, it is 1 - 0 - 6 = -5.
      int totalOffset = rightStartOffset - leftStartOffset - openStringToInsert().length();
      document.replaceString(leftStartOffset, rightStartOffset, openStringToInsert());
      // Only one character is replaced at the shifted end offset, so the closing token is expected
      // to be a single character.
      document.replaceString(endOffset - totalOffset, endOffset - totalOffset + 1, closeStringToInsert());
      return true;
    }
    return false;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {


    if (project == null) {
      throw new IllegalArgumentException(
        String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "project", "com/jetbrains/php/lang/intentions/array/PhpConvertArraySyntaxBase", "isAvailable"));
    }
    if (element == null) {
      throw new IllegalArgumentException(
        String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "element", "com/jetbrains/php/lang/intentions/array/PhpConvertArraySyntaxBase", "isAvailable"));
    }
    ArrayCreationExpression expression = (ArrayCreationExpression) PhpPsiUtil
      .getParentByCondition(element, ArrayCreationExpression.INSTANCEOF);

    if (expression != null && isAvailable(expression)) {
      // Each confirmed availability check also sets the action's displayed text from the
      // subclass's getText.
      setText(getText());
      return true;
    }
    return false;
  }

  @NotNull
  public String getFamilyName() {
    String s = getText();
    if (s == null) {
      throw new IllegalStateException(
        String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/intentions/array/PhpConvertArraySyntaxBase",
                      "getFamilyName"));
    }
    return s;
  }

}
