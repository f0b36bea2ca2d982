/*
 * Swaps the two operands of the PHP binary expression around the caret, so that, for example, $a <
 * $b becomes $b < $a while the operator itself is kept. isAvailable finds the expression and sets
 * the menu text according to the kind of operator. invoke repeats the same lookup and then
 * performs the swap.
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
  @Override
  public String getFamilyName() {
    return FAMILY_NAME;
  }

  @Nullable
  private static BinaryExpression getBinaryExpression(@NotNull PsiElement element) {
    // The strict lookup starts at the caret element's parent. Expressions containing syntax errors
    // are rejected so that later steps can rely on both operands being present.
    final BinaryExpression binaryExpression = (BinaryExpression)PsiTreeUtil.getParentOfType(element, BinaryExpression.class);
    if (binaryExpression != null && !PsiTreeUtil.hasErrorElements(binaryExpression)) {
      return binaryExpression;
    }
    return null;
  }

  @Override
  public boolean isAvailable(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(project, editor, element)) {
      return false;
    }

    final BinaryExpression binaryExpression = getBinaryExpression(element);
    if (binaryExpression != null) {
      final PsiElement operation = binaryExpression.getOperation();
      assert operation != null;
      final String operationText = operation.getText();

      final IElementType operator = operation.getNode().getElementType();
      // Picks one of three message keys: text2 for commutative short-circuit operators, text1 for
      // other commutative operators, and text3 for non-commutative ones. Each key receives the
      // operator's source text.
      if (PhpLangUtil.isCommutativeOperator(operator)) {
        if (PhpLangUtil.isShortCircuitOperator(operator)) {
          setText(PhpBundle.message("intention.flip.binary.expression.text2", operationText));
        } else {
          setText(PhpBundle.message("intention.flip.binary.expression.text1", operationText));
        }
      } else {
        setText(PhpBundle.message("intention.flip.binary.expression.text3", operationText));
      }
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    final BinaryExpression binaryExpression = getBinaryExpression(element);
    assert binaryExpression != null;
    final PsiElement leftOperand = binaryExpression.getLeftOperand();
    assert leftOperand != null;
    final PsiElement rightOperand = binaryExpression.getRightOperand();
    assert rightOperand != null;
    // Both replacements read from a copy because the first replace takes the original left operand
    // out of the tree. For $x - 1, the left slot first receives 1 from the copy. The right slot
    // then receives $x from the copy, since the original $x node is no longer attached.
    final BinaryExpression copyOfBinaryExpression = (BinaryExpression)binaryExpression.copy();
    leftOperand.replace(copyOfBinaryExpression.getRightOperand());
    rightOperand.replace(copyOfBinaryExpression.getLeftOperand());
  }
}
