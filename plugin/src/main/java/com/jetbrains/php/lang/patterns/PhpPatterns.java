/*
 * Builds element patterns that match PHP PSI elements, plus a helper that flattens chains of one
 * binary operator. Plain captures match by PSI class only. phpWithName and phpLiteralExpression
 * use custom initial conditions that first check the element's class and then its name.
 * unwrapOperation recurses into operands that use the same operator and keeps every other operand
 * whole.
 */
package com.jetbrains.php.lang.patterns;

import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.InitialPatternCondition;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPatterns extends PlatformPatterns {

  public static PhpElementPattern phpElement() {
    return new PhpElementPattern.Capture<PhpPsiElement>(PhpPsiElement.class);
  }

  public static PhpElementPattern phpFunctionReference() {
    return new PhpElementPattern.Capture<FunctionReference>(FunctionReference.class);
  }

  /** A PHP element whose name the pattern accepts, e.g. a call of one of the given functions. */
  public static PhpElementPattern.Capture<PhpPsiElement> phpWithName(final ElementPattern<String> namePattern) {
    return new PhpElementPattern.Capture<PhpPsiElement>(new InitialPatternCondition<PhpPsiElement>(PhpPsiElement.class) {
      @Override
      public boolean accepts(@Nullable Object o, ProcessingContext context) {
        // getName may return null, and that null goes to namePattern, which decides whether to
        // accept it.
        return o instanceof PhpPsiElement && namePattern.accepts(((PhpPsiElement)o).getName(), context);
      }
    });
  }

  public static PhpElementPattern.Capture<StringLiteralExpression> phpLiteralExpression() {
    // With a null name, only literals whose getName is also null match.
    return phpLiteralExpression(null);
  }

  public static PhpElementPattern.Capture<StringLiteralExpression> phpLiteralExpression(final String name) {
    return new PhpElementPattern.Capture<StringLiteralExpression>(new InitialPatternCondition<StringLiteralExpression>(StringLiteralExpression.class) {
      @Override
      public boolean accepts(@Nullable Object o, ProcessingContext context) {
        // The name comparison ignores case, so the name "Foo" accepts a literal whose name is
        // "foo".
        return o instanceof StringLiteralExpression &&
               ((StringLiteralExpression)o).getParent().getNode().getElementType() != PhpElementTypes.CONCATENATION_EXPRESSION &&  //filter out quotes in 'abc' . 'def' expressions
               ((name == null && ((StringLiteralExpression) o).getName() == null) ||
                (name != null && name.equalsIgnoreCase(((StringLiteralExpression) o).getName())));
      }
    });
  }

  /**
   * The operands of a chain of one binary operation, left to right: for a && b && c with opAND,
   * a, b and c. Operands of other operations are not split.
   */
  public static @NotNull List<PsiElement> unwrapOperation(@NotNull BinaryExpression expression, @NotNull IElementType operation) {
    List<PsiElement> operands = new ArrayList<>();
    // The left operand is visited before the right one, which keeps the operands in source order.
    for (PsiElement operand : new PsiElement[]{expression.getLeftOperand(), expression.getRightOperand()}) {
      // Only the same operator is flattened. For (a && b) && c with opAND, the left side recurses
      // to [a, b] and c is then appended, giving [a, b, c]. An a || b inside the chain stays one
      // operand.
      if (operand instanceof BinaryExpression && ((BinaryExpression)operand).getOperationType() == operation) {
        operands.addAll(unwrapOperation((BinaryExpression)operand, operation));
      }
      else if (operand != null) {
        operands.add(operand);
      }
    }
    return operands;
  }
}
