/*
 * Three tools for rewriting conditions share the isNegation test. createInvertedExpression first
 * peels parentheses, then either returns the operand of a "!", rebuilds a comparison with the
 * operator from OPPOSITE_OPERATORS, or wraps the text in "!(...)". unwrapIfNecessary drops
 * parentheses that a "!" does not need, using isOperand to decide. New elements are built from
 * text through PhpPsiElementFactory, and none of these methods changes the tree.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Negation of a PHP expression as the code that rewrites conditions needs it: "!$a" becomes "$a", a comparison
 * gets the opposite operator, anything else is wrapped as "!(...)".
 */
public final class PhpNegateExpressionIntention {
  /**
   * Each comparison maps to its complement, e.g. "$a < $b" becomes "$a >= $b". Logical operators
   * such as && are not in the map, so they get the "!(...)" wrapper.
   */
  private static final Map<IElementType, String> OPPOSITE_OPERATORS = Map.of(
    PhpTokenTypes.opEQUAL, "!=",
    PhpTokenTypes.opNOT_EQUAL, "==",
    PhpTokenTypes.opIDENTICAL, "!==",
    PhpTokenTypes.opNOT_IDENTICAL, "===",
    PhpTokenTypes.opLESS, ">=",
    PhpTokenTypes.opGREATER_OR_EQUAL, "<",
    PhpTokenTypes.opGREATER, "<=",
    PhpTokenTypes.opLESS_OR_EQUAL, ">");

  private PhpNegateExpressionIntention() {
  }

  /**
   * Only the "!" token counts; other unary operators such as "-" give false.
   */
  public static boolean isNegation(@NotNull UnaryExpression expression) {
    PsiElement operation = expression.getOperation();
    return operation != null && PhpPsiUtil.isOfType(operation, PhpTokenTypes.opNOT);
  }

  public static @NotNull PsiElement createInvertedExpression(@NotNull PsiElement expression) {
    PsiElement inner = expression;
    // Strips any number of nested parentheses, e.g. "((!$a))" reaches "!$a". It stops at a
    // parenthesized expression without an argument.
    while (inner instanceof ParenthesizedExpression && ((ParenthesizedExpression)inner).getArgument() != null) {
      inner = ((ParenthesizedExpression)inner).getArgument();
    }
    if (inner instanceof UnaryExpression && isNegation((UnaryExpression)inner) && ((UnaryExpression)inner).getValue() != null) {
      // Returns the operand element that already sits in the tree, not a new copy.
      return ((UnaryExpression)inner).getValue();
    }
    if (inner instanceof BinaryExpression binary) {
      String opposite = OPPOSITE_OPERATORS.get(binary.getOperationType());
      PsiElement left = binary.getLeftOperand();
      PsiElement right = binary.getRightOperand();
      if (opposite != null && left != null && right != null) {
        // The operands are reused as text, e.g. "($i < 10)" gives "$i >= 10". If the text does not
        // parse, the code falls through to the wrapper.
        BinaryExpression inverted = PhpPsiElementFactory.createFromText(expression.getProject(), BinaryExpression.class,
                                                                        left.getText() + " " + opposite + " " + right.getText());
        if (inverted != null) return inverted;
      }
    }
    // Uses the inner text, so parentheses stripped above are not doubled: "(($a + $b))" gives
    // "!($a + $b)".
    UnaryExpression negation = PhpPsiElementFactory.createFromText(expression.getProject(), UnaryExpression.class, "!(" + inner.getText() + ")");
    if (negation == null) throw new IllegalStateException("Cannot build the negation of " + inner.getText());
    return negation;
  }

  /**
   * Drops parentheses that a negation does not need: "!($a)" becomes "!$a", "(f())" becomes "f()"; other
   * expressions come back as they are.
   */
  public static @NotNull PsiElement unwrapIfNecessary(@NotNull PsiElement expression) {
    if (expression instanceof ParenthesizedExpression && ((ParenthesizedExpression)expression).getArgument() != null) {
      return unwrapIfNecessary(((ParenthesizedExpression)expression).getArgument());
    }
    if (expression instanceof UnaryExpression && isNegation((UnaryExpression)expression) &&
        ((UnaryExpression)expression).getValue() instanceof ParenthesizedExpression parenthesized) {
      PsiElement argument = parenthesized.getArgument();
      // A null argument fails every instanceof test, so the expression comes back unchanged.
      if (isOperand(argument)) {
        UnaryExpression unwrapped = PhpPsiElementFactory.createFromText(expression.getProject(), UnaryExpression.class, "!" + argument.getText());
        if (unwrapped != null) return unwrapped;
      }
    }
    return expression;
  }

  /**
   * Lists the forms that bind tightly enough for "!" to be placed directly before them. Binary
   * expressions are left out because "!$a && $b" means something other than "!($a && $b)".
   */
  private static boolean isOperand(PsiElement element) {
    return element instanceof Variable || element instanceof FunctionReference || element instanceof ConstantReference ||
           element instanceof FieldReference || element instanceof ArrayAccessExpression ||
           element instanceof UnaryExpression && isNegation((UnaryExpression)element);
  }
}
