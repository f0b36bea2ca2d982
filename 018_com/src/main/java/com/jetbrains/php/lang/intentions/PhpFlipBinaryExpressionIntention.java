/*
 * An intention that swaps the two operands of the binary expression around the caret. isAvailable
 * finds the nearest enclosing binary expression that has no syntax errors and sets the menu text
 * according to the kind of operator. invoke repeats the same lookup and exchanges the operands in
 * place, leaving the operator untouched.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFlipBinaryExpressionIntention extends PsiElementBaseIntentionAction {

  private static final String FAMILY_NAME = PhpBundle.message("intention.flip.binary.expression.family.name");

  @NotNull
  public String getFamilyName() {
    return FAMILY_NAME;
  }

  /**
   * Returns the nearest BinaryExpression ancestor, or null when there is none or its subtree
   * contains error elements, so broken code never gets the intention.
   */
  @Nullable
  private static BinaryExpression getBinaryExpression(@NotNull PsiElement element) {
    BinaryExpression result = PsiTreeUtil.getParentOfType(element, BinaryExpression.class);
    if (result != null && !PsiTreeUtil.hasErrorElements(result)) {
      return result;
    }
    return null;
  }

  public boolean isAvailable(@NotNull final Project project, @NotNull final Editor editor, @NotNull final PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) return false;

    BinaryExpression e = getBinaryExpression(element);
    if (e != null) {
      PsiElement operation = e.getOperation();
      assert operation != null;
      String operationText = operation.getText();
      IElementType operator = operation.getNode().getElementType();
      // Chooses one of three texts: text2 for commutative short-circuit operators, text1 for other
      // commutative operators, and text3 for non-commutative ones. Each text is filled with the
      // operator's source text.
      if (PhpLangUtil.isCommutativeOperator(operator)) {
        if (PhpLangUtil.isShortCircuitOperator(operator)) {
          setText(PhpBundle.message("intention.flip.binary.expression.text2", operationText));
        }
        else {
          setText(PhpBundle.message("intention.flip.binary.expression.text1", operationText));
        }
      }
      else {
        setText(PhpBundle.message("intention.flip.binary.expression.text3", operationText));
      }
      return true;
    }
    return false;
  }

  public void invoke(@NotNull final Project project, @NotNull final Editor editor, @NotNull final PsiElement element) throws IncorrectOperationException {
    BinaryExpression binaryExpression = getBinaryExpression(element);
    assert binaryExpression != null;
    PsiElement leftOperand = binaryExpression.getLeftOperand();
    assert leftOperand != null;
    PsiElement rightOperand = binaryExpression.getRightOperand();
    assert rightOperand != null;
    // Both replacements take their new content from a copy. After the left operand is replaced,
    // the right one still receives the original left text. Example: for a - b, the left becomes b
    // from the copy, then the right becomes a, giving b - a.
    BinaryExpression copyOfBinaryExpression = (BinaryExpression)binaryExpression.copy();
    leftOperand.replace(copyOfBinaryExpression.getRightOperand());
    rightOperand.replace(copyOfBinaryExpression.getLeftOperand());
  }
}
