/*
 * Reports call arguments bound to by-reference parameters when the argument is not a form that can
 * be passed by reference. The visitor resolves each function call, method call and new expression
 * to a declaration. For new, that is either the resolved method or the class constructor.
 * checkCall then pairs declared parameters with call arguments by position and asks
 * canBePassByReference about each argument whose parameter is by-ref. Any argument that predicate
 * rejects is registered as a problem.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPassByRefInspection extends PhpInspection {
  /**
   * Problem text used for every reported argument.
   */
  private static final String DESCRIPTION = "Only variables can be passed by reference";

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        // Calls that resolve to nothing, or to something other than a Function, are skipped, so
        // unresolved calls raise no problem.
        final PsiElement function = reference.resolve();
        if (function instanceof Function) {
          checkCall(reference, (Function) function);
        }
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        final PsiElement function = reference.resolve();
        if (function instanceof Function) {
          checkCall(reference, (Function) function);
        }
      }

      @Override
      public void visitPhpNewExpression(NewExpression expression) {
        final ClassReference classReference = expression.getClassReference();
        if (classReference != null) {
          final PsiElement resolve = classReference.resolve();
          if (resolve != null) {
            // The class reference may resolve straight to a Method, or to a valid PhpClass whose
            // constructor is used; when this yields null the new expression is not checked.
            final Method method = resolve instanceof Method ? (Method)resolve : resolve instanceof PhpClass && resolve.isValid() ? ((PhpClass)resolve).getConstructor() : null;
            if (method != null) {
              checkCall(expression, method);
            }
          }
        }
      }

      private void checkCall(@NotNull ParameterListOwner reference, @NotNull Function function) {
        final Parameter[] parameters = function.getParameters();
        final PsiElement[] callParams = reference.getParameters();
        // Only positions present on both sides are compared: with three declared parameters and
        // five arguments, indices 0 to 2 are checked and the two extra arguments are ignored.
        final int length = Math.min(parameters.length, callParams.length);
        for (int i = 0; i < length; i++) {
          Parameter parameter = parameters[i];
          if (parameter.isPassByRef()) {
            PsiElement expr = callParams[i];
            if (!canBePassByReference(expr)) {
              holder.registerProblem(expr, DESCRIPTION);
            }
          }
        }
      }
    };
  }

  private static boolean canBePassByReference(@Nullable PsiElement parameter) {
    // A missing or zero-length argument is accepted, so incomplete code under editing is not
    // flagged.
    if (parameter == null || parameter.getTextLength() <= 0) {
      return true;
    }
    // argument unpacking with the variadic operator
    if (PhpPsiUtil.isOfType(parameter.getPrevSibling(), PhpTokenTypes.opVARIADIC)) {
      return true;
    }

    if (parameter instanceof UnaryExpression) {
      final PsiElement operation = ((UnaryExpression)parameter).getOperation();
      final IElementType elementType = PsiUtilCore.getElementType(operation);
      // clone and @ are accepted in any form, while ++ and -- count only when the operator is the
      // first child, i.e. prefix: ++$i passes but $i++ falls to false and is reported.
      return elementType == PhpTokenTypes.kwCLONE ||
             elementType == PhpTokenTypes.opSILENCE ||
             (elementType == PhpTokenTypes.opDECREMENT || elementType == PhpTokenTypes.opINCREMENT) &&
             operation == parameter.getFirstChild();
    }

    if (parameter instanceof TernaryExpression) {
      final TernaryExpression ternaryExpression = (TernaryExpression)parameter;
      final PsiElement trueVariant = ternaryExpression.getTrueVariant();
      final PsiElement falseVariant = ternaryExpression.getFalseVariant();
      // Both branches must qualify; a branch that is null passes through the null check at the top
      // of this method.
      return canBePassByReference(trueVariant) && canBePassByReference(falseVariant);
    }

    if (parameter instanceof FieldReference) {
      FieldReference reference = (FieldReference)parameter;
      // A field reference that is not a constant, or whose reference type is dynamic, is accepted
      // outright; a non-dynamic constant reference falls through to the type checks below.
      if (!reference.isConstant() || reference.getReferenceType().isDynamic()) {
        return true;
      }
    }

    // Any other argument is accepted only if it is one of these element kinds; a literal, for
    // instance, reaches this line and is reported.
    return parameter instanceof Variable ||
           parameter instanceof NewExpression ||
           parameter instanceof ArrayAccessExpression ||
           parameter instanceof AssignmentExpression ||
           parameter instanceof FunctionReference;
  }
}
