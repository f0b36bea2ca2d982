/*
 * Decides conservatively whether a PHP expression might have a side effect: true means it might,
 * false means it is known not to. The public entry point creates a visitor and hands the element
 * to the private helper. The helper resets the visitor's shared result flag to true, dispatches,
 * and reads back whatever the matching visit method stored. Composite expressions recurse through
 * the same helper and visitor, so each nested call overwrites the flag, and a visit method must
 * assign its combined result only after all its operand calls return.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSideEffectDetector {

  /**
   * Holds one result flag and one nesting counter shared by every recursive call; element kinds
   * that reach none of these overrides keep the reset value true.
   */
  private static class MyVisitor extends PhpElementVisitor {

    /**
     * Current recursion depth, raised and lowered by the helper around each dispatch and capped at
     * 200.
     */
    private int myDepth = 0;
    private boolean myCanContainSideEffect = true;

    @Override
    public void visitPhpStringLiteralExpression(StringLiteralExpression expression) {
      myCanContainSideEffect = false;
    }

    @Override
    public void visitPhpVariable(Variable variable) {
      myCanContainSideEffect = false;
    }

    /**
     * Increments, decrements and the silence operator keep the result true; every other unary form
     * takes the result of its operand.
     */
    @Override
    public void visitPhpUnaryExpression(UnaryExpression expr) {
      // When this branch is skipped nothing is assigned, so the true set by the helper before
      // dispatch stands, because no nested call has overwritten it.
      if (!PhpCodeInsightUtil.isIncrementOrDecrementExpression(expr) && !PhpCodeInsightUtil.isSilenceExpression(expr)) {
        myCanContainSideEffect = canContainSideEffect(expr.getValue(), this);
      }
    }

    @Override
    public void visitPhpExpression(PhpExpression expression) {
      myCanContainSideEffect = false;
    }

    @Override
    public void visitPhpBinaryExpression(BinaryExpression expression) {
      // The right operand is examined only when the left gives false; for $a . 'x' both give
      // false, so the result is false, and a null operand counts as true.
      myCanContainSideEffect = canContainSideEffect(expression.getLeftOperand(), this) || canContainSideEffect(expression.getRightOperand(), this);
    }

    @Override
    public void visitPhpTernaryExpression(TernaryExpression expression) {
      // Any null part makes the whole ternary true, because the helper returns true for missing
      // elements.
      myCanContainSideEffect = canContainSideEffect(expression.getCondition(), this) ||
                               canContainSideEffect(expression.getTrueVariant(), this) ||
                               canContainSideEffect(expression.getFalseVariant(), this);
    }

    @Override
    public void visitPhpClassConstantReference(ClassConstantReference constantReference) {
      myCanContainSideEffect = false;
    }

    @Override
    public void visitPhpFieldReference(FieldReference fieldReference) {
      myCanContainSideEffect = false;
    }

    @Override
    public void visitPhpConstantReference(ConstantReference reference) {
      myCanContainSideEffect = false;
    }

    @Override
    public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
      // findChildrenOfType collects all PhpExpression descendants, not only direct elements, so
      // nested keys and values are each checked; an empty array literal has none and yields false.
      myCanContainSideEffect = PsiTreeUtil.findChildrenOfType(expression, PhpExpression.class).stream()
        .anyMatch(e -> canContainSideEffect(e, this));
    }

    @Override
    public void visitPhpArrayHashElement(ArrayHashElement arrayHashElement) {
      myCanContainSideEffect = canContainSideEffect(arrayHashElement.getKey(), this) || canContainSideEffect(arrayHashElement.getValue(), this);
    }
    
    @Override
    public void visitPhpArrayAccessExpression(ArrayAccessExpression expression) {
      // Both the array and the index must be free of side effects; $arr[$i] gives false || false =
      // false.
      myCanContainSideEffect = canContainSideEffect(expression.getValue(), this) || canContainSideEffect(expression.getIndex(), this);
    }

    @Override
    public void visitPhpArrayIndex(ArrayIndex arrayIndex) {
      // Goes through the public overload, so the index value is checked with a fresh visitor whose
      // depth starts at zero.
      myCanContainSideEffect = canContainSideEffect(arrayIndex.getValue());
    }
  }

  /**
   * Dispatches one element to the shared visitor and returns the flag its visit method left
   * behind.
   */
  private static boolean canContainSideEffect(@Nullable PsiElement element, @NotNull MyVisitor visitor) {
    // Missing elements and overly deep nesting are conservatively treated as having side effects
    if (element != null && visitor.myDepth < 200) {
      visitor.myDepth++;
      // Reset so that kinds without an override, and unary forms that skip assignment, report
      // true.
      visitor.myCanContainSideEffect = true;
      element.accept(visitor);
      // Restored before returning so sibling operands at the same level are measured from the same
      // depth.
      visitor.myDepth--;
      return visitor.myCanContainSideEffect;
    }
    return true;
  }

  public static boolean canContainSideEffect(@Nullable final PsiElement element) {
    return canContainSideEffect(element, new MyVisitor());
  }
}
