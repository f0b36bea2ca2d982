/*
 * Swaps the two operands of the binary expression around the caret, so a - b becomes b - a.
 * isAvailable finds the expression and chooses a label from how the operator is classified. invoke
 * swaps the operands in the PSI tree. Both rely on getBinaryExpression resolving the same element
 * to the same expression.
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

  /**
   * Returns the nearest enclosing BinaryExpression, or null if there is none or its subtree has
   * parse errors, so broken code is never rearranged.
   */
  @Nullable
  private static BinaryExpression getBinaryExpression(@NotNull PsiElement element) {
    final BinaryExpression binaryExpression = PsiTreeUtil.getParentOfType(element, BinaryExpression.class);
    if (binaryExpression != null && !PsiTreeUtil.hasErrorElements(binaryExpression)) {
      return binaryExpression;
    }
    return null;
  }

  public boolean isAvailable(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) {
    // The PhpWorkaroundUtil check comes first; if it fails, no tree lookup happens.
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) {
      return false;
    }
    final BinaryExpression binaryExpression = getBinaryExpression(element);
    if (binaryExpression != null) {
      final PsiElement operation = binaryExpression.getOperation();
      // A successfully parsed binary expression is expected to always have an operator node.
      assert operation != null;
      final String operationText = operation.getText();
      final IElementType elementType = operation.getNode().getElementType();
      // Label choice: a commutative non-short-circuit operator such as + uses text1, a commutative
      // short-circuit one uses text2, and any non-commutative operator uses text3. Each label gets
      // the operator text.
      if (PhpLangUtil.isCommutativeOperator(elementType)) {
        if (PhpLangUtil.isShortCircuitOperator(elementType)) {
          setText(PhpBundle.message("intention.flip.binary.expression.text2", operationText));
        } else {
          setText(PhpBundle.message("intention.flip.binary.expression.text1", operationText));
        }
      } else {
        setText(PhpBundle.message("intention.flip.binary.expression.text3", operationText));
      }
      return true;
    }
    return false;
  }

  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    final BinaryExpression binaryExpression = getBinaryExpression(element);
    // Relies on isAvailable having returned true for this element; an expression with errors would
    // fail this assertion.
    assert binaryExpression != null;
    final PsiElement leftOperand = binaryExpression.getLeftOperand();
    assert leftOperand != null;
    final PsiElement rightOperand = binaryExpression.getRightOperand();
    assert rightOperand != null;
    // The copy keeps both original operands. After the first replace the left slot already holds
    // the right operand, so the second replace must take the old left side from the copy. Tracing
    // a - b: the copy holds a - b, a becomes b, then b becomes a, giving b - a.
    final BinaryExpression copyOfBinaryExpression = (BinaryExpression) binaryExpression.copy();
    leftOperand.replace(copyOfBinaryExpression.getRightOperand());
    rightOperand.replace(copyOfBinaryExpression.getLeftOperand());
  }
}
