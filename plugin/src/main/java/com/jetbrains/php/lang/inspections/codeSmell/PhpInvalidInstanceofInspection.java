/*
 * Flags instanceof expressions where an operand's resolved type is made only of primitive types,
 * such as an int variable on either side. The visitor reacts only to binary expressions with the
 * instanceof keyword. It checks the left and right operands separately through
 * isPrimitiveTypedElement and registers one problem for each offending operand. The message shows
 * that operand's globally resolved type.
 */
package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpInvalidInstanceofInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpBinaryExpression(BinaryExpression expression) {
        if (expression.getOperationType() != PhpTokenTypes.kwINSTANCEOF) {
          return;
        }
        PsiElement leftOperand = expression.getLeftOperand();
        // A primitive left operand is reported with WEAK_WARNING highlighting, while a primitive
        // right operand below uses the default highlight level.
        if (leftOperand instanceof PhpTypedElement leftOperandTyped && isPrimitiveTypedElement(leftOperandTyped)) {
          holder.registerProblem(leftOperand, PhpBundle
                                   .message("inspection.message.primitive.types.can.t.be.used.as.instanceof.argument", leftOperandTyped.getType()
                                     .global(leftOperand.getProject())),
                                 ProblemHighlightType.WEAK_WARNING);
        }

        PsiElement rightOperand = expression.getRightOperand();
        // A ClassReference on the right is skipped, so a plain class name as in `$x instanceof
        // Foo` is never checked; only typed expressions such as variables are.
        if (rightOperand instanceof PhpTypedElement rightOperandTyped &&
            !(rightOperand instanceof ClassReference) &&
            isPrimitiveTypedElement(rightOperandTyped)) {
          holder.registerProblem(rightOperand, PhpBundle
            .message("inspection.message.primitive.types.can.t.be.used.as.instanceof.argument", rightOperandTyped.getType()
              .global(rightOperand.getProject())));
        }
      }
    };
  }

  /**
   * True only for a known, non-empty type without mixed in which every part left after dropping
   * null is a non-extendable primitive other than string. For example, int|null becomes int, which
   * is filtered out, leaving an empty type and so true. A string part survives the filter, so a
   * string-typed operand yields false.
   */
  private static boolean isPrimitiveTypedElement(@NotNull PhpTypedElement rightOperand) {
    PhpType classReferenceType = rightOperand.getType().global(rightOperand.getProject()).filterNull();
    return !classReferenceType.hasUnknown() && !classReferenceType.isEmpty() && !PhpType.intersects(classReferenceType, PhpType.MIXED) &&
           classReferenceType.filterOut(s -> !PhpType.isString(s) && PhpType.isNotExtendablePrimitiveType(s)).isEmpty();
  }
}
