/*
 * Estimates Halstead difficulty for a walked PSI subtree. The visitor records operator token texts
 * and operand element texts into sets, and counts every operand occurrence. It stops the walk once
 * difficulty exceeds the threshold given at construction. All counts live on the HalsteadMetric
 * instance, so every walk made with its visitors adds to the same totals, and calculateComplexity
 * reads them at any moment.
 */
package com.jetbrains.php.architecture.complexityMetrics.inspections.method.metrics;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.architecture.complexityMetrics.PhpRecursiveElementWalkingVisitor;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HalsteadMetric {
  /**
   * Distinct by text, so two occurrences of $x count once.
   */
  private final Set<String> myOperators = new HashSet<>();
  private final Set<String> myOperands = new HashSet<>();
  /**
   * Total operand occurrences, including repeats of the same text.
   */
  private int myNumberOfOperands;
  private final double myComplexityThreshold;

  /**
   * Binary operators, keywords, brackets and commas count as operators. The function keyword and
   * modifiers are excluded from that union.
   */
  private static final TokenSet myTokensToConsider = TokenSet.andNot(TokenSet
                                                                       .orSet(PhpTokenTypes.tsBINARY_OPS, PhpTokenTypes.tsKEYWORDS,
                                                                              PhpTokenTypes.tsBRACKETS, PhpTokenTypes.tsKEYWORDS,
                                                                              TokenSet.create(PhpTokenTypes.opCOMMA)),
                                                                     TokenSet.orSet(TokenSet.create(PhpTokenTypes.kwFUNCTION), PhpTokenTypes.tsMODIFIERS));


  public HalsteadMetric(double complexityThreshold) {
    myComplexityThreshold = complexityThreshold;
  }

  public void registerOperator(@Nullable PsiElement operator) {
    if (operator != null) {
      myOperators.add(operator.getText());
    }
  }

  public void registerOperand(@Nullable PsiElement operand) {
    if (operand != null) {
      myOperands.add(operand.getText());
      // The counter grows on every call, even when the text is already in the set. That difference
      // between total and distinct operands drives the N2 / n2 ratio.
      myNumberOfOperands++;
    }
  }

  private int getNumDistinctOperands() {
    return myOperands.size();
  }

  private int getNumDistinctOperators() {
    return myOperators.size();
  }

  /**
   * Calculates Halstead difficulty: (n1 / 2) * (N2 / n2),
   * where n1 is the number of distinct operators, N2 is the total number of operands
   * and n2 is the number of distinct operands. Returns 0 when there are no operands.
   */
  public double calculateComplexity() {
    int totalOperands = myNumberOfOperands;
    int n1 = getNumDistinctOperators();
    int n2 = getNumDistinctOperands();

    // Dividing by 2.0 keeps the result fractional. For example, with operators {=, +, (} (n1 = 3),
    // 4 operand occurrences and 2 distinct operand texts, the result is 1.5 * 2.0 = 3.0. Integer
    // division would give 1 * 2 = 2.
    return n2 == 0 ? 0 : (n1 / 2.0) * ((double) totalOperands / n2);
  }

  /**
   * Visitor that collects operators and operands and stops walking once the complexity exceeds the threshold.
   */
  public @NotNull PhpRecursiveElementWalkingVisitor getHalsteadVisitor() {
    return new PhpRecursiveElementWalkingVisitor() {

      private void stopIfThresholdReached() {
        // The comparison is strict, so a difficulty exactly equal to the threshold lets the walk
        // continue.
        if (calculateComplexity() > myComplexityThreshold) {
          stopWalking();
        }
      }

      @Override
      public void visitElement(@NotNull PsiElement element) {
        // Only nodes whose element type is in the token set count as operators. Other elements are
        // just passed on for recursion.
        if (myTokensToConsider.contains(element.getNode().getElementType())) {
          registerOperator(element);
        }
        // The threshold is checked before descending, so a walk that has gone over stops without
        // visiting this element's children.
        stopIfThresholdReached();
        super.visitElement(element);
      }

      @Override
      public void visitPhpAssignmentExpression(AssignmentExpression assignmentExpression) {
        // Only the assigned variable is registered as an operand here, not the assigned value.
        PsiElement leftOperand = assignmentExpression.getVariable();
        registerOperand(leftOperand);
        stopIfThresholdReached();
        super.visitPhpAssignmentExpression(assignmentExpression);
      }

      @Override
      public void visitPhpBinaryExpression(BinaryExpression expression) {
        // Only the left side of a binary expression is registered here.
        PsiElement leftOperand = expression.getLeftOperand();
        registerOperand(leftOperand);
        stopIfThresholdReached();
        super.visitPhpBinaryExpression(expression);
      }

      @Override
      public void visitPhpUnaryExpression(UnaryExpression expr) {
        registerOperand(expr.getValue());
        stopIfThresholdReached();
        super.visitPhpUnaryExpression(expr);
      }

      @Override
      public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
        registerOperand(expression.getVariable());
        stopIfThresholdReached();
        super.visitPhpSelfAssignmentExpression(expression);
      }

      @Override
      public void visitPhpExpression(PhpExpression expression) {
        // The whole expression's text is registered as a single operand.
        registerOperand(expression);
        stopIfThresholdReached();
        super.visitPhpExpression(expression);
      }

      @Override
      public void visitPhpReturn(PhpReturn returnStatement) {
        // A bare return has no argument, and registerOperand ignores the null.
        PsiElement argument = returnStatement.getArgument();
        registerOperand(argument);
        stopIfThresholdReached();
        super.visitPhpReturn(returnStatement);
      }
    };
  }
}
