/*
 * Turns the branch condition of a control-flow condition instruction into an analysis value of
 * type E. It recurses through logical negation, logical and/or operators and parentheses, and
 * merges operand results with the subclass's and() and or(). Every other kind of expression maps
 * to getEmpty().
 */
package com.jetbrains.php.codeInsight.dataFlow;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.impl.ParenthesizedExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses pick the value type E and define how two values combine and what an uninterpreted
 * condition yields.
 */
public abstract class PhpConditionDFAnalyzer<E> extends PhpDFAnalyzer<E> {
  /**
   * Starts the recursion from the instruction's condition and the branch outcome it stands for,
   * true or false.
   */
  @Override
  @NotNull
  public final E performDFA(@NotNull PhpConditionInstruction instruction) {
    //noinspection ConstantConditions
    return performDFA(instruction.getCondition(), instruction.getResult());
  }

  @NotNull
  protected E performDFA(@Nullable PsiElement condition, boolean result) {
    // A missing operand, such as a unary expression without a value, contributes the empty value
    // instead of failing.
    if (condition == null) return getEmpty();
    if (condition instanceof UnaryExpression) {
      UnaryExpression unaryExpression = (UnaryExpression)condition;
      PsiElement operation = unaryExpression.getOperation();
      if (operation != null) {
        IElementType operationType = operation.getNode().getElementType();
        // Negation flips the branch flag, so "!$a" on the true branch is analysed as "$a" on the
        // false branch, and "!!$a" returns to the original flag.
        if (operationType == PhpTokenTypes.opNOT) {
          return performDFA(unaryExpression.getValue(), !result);
        }
      }
    }
    else if (condition instanceof BinaryExpression) {
      BinaryExpression binaryExpression = (BinaryExpression)condition;
      PsiElement operation = binaryExpression.getOperation();
      if (operation != null) {
        IElementType operationType = operation.getNode().getElementType();
        if (PhpTokenTypes.tsAND_OPS.contains(operationType)) {
          // Both operands are analysed with the same result flag; they are combined with and() on
          // the true branch and with or() on the false branch.
          E leftOperand = performDFA(binaryExpression.getLeftOperand(), result);
          E rightOperand = performDFA(binaryExpression.getRightOperand(), result);
          // Worked trace: "!($a && $b)" with result true reaches here with result false, giving
          // or(DFA($a,false), DFA($b,false)), which is De Morgan's rule.
          return result ? and(leftOperand, rightOperand) : or(leftOperand, rightOperand);
        }
        else if (PhpTokenTypes.tsOR_OPS.contains(operationType)) {
          // As above, but combined with or() on the true branch and with and() on the false branch.
          E leftOperand = performDFA(binaryExpression.getLeftOperand(), result);
          E rightOperand = performDFA(binaryExpression.getRightOperand(), result);
          return result ? or(leftOperand, rightOperand) : and(leftOperand, rightOperand);
        }
      }
    }
    else if (condition instanceof ParenthesizedExpression) {
      // Parentheses are transparent; if extract yields null, the null check above returns the
      // empty value.
      return performDFA(ParenthesizedExpression.extract((ParenthesizedExpression)condition), result);
    }
    // Comparisons, calls, other operators and unary or binary nodes without an operation all land
    // here. Because this method is protected and non-final, a subclass can override it.
    return getEmpty();
  }

  /**
   * Combines two values that must both hold.
   */
  @NotNull
  public abstract E and(@NotNull E left, @NotNull E right);

  @NotNull
  public abstract E or(@NotNull E left, @NotNull E right);

  /**
   * Value for a condition this analyzer cannot interpret.
   */
  protected abstract E getEmpty();
}
