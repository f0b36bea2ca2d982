/*
 * Reports arguments that are not referenceable expressions when they are passed to parameters
 * declared by reference. Each visitor resolves a call to a single target, either a function, a
 * method or a class constructor, and compares the argument list with that target's parameters
 * position by position. The recursive classifier decides which argument expressions may bind to a
 * reference.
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
   * The single message used for every problem this inspection registers.
   */
  private static final String DESCRIPTION = "Only variables can be passed by reference";

  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    PhpElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        PsiElement function = reference.resolve();
        if (function instanceof Function) {
          checkCall(reference, (Function)function);
        }
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        PsiElement function = reference.resolve();
        if (function instanceof Function) {
          checkCall(reference, (Function)function);
        }
      }

      @Override
      public void visitPhpNewExpression(NewExpression expression) {
        ClassReference classReference = expression.getClassReference();
        if (classReference != null) {
          PsiElement resolve = classReference.resolve();
          if (resolve != null) {
            // A class reference may resolve directly to a method or to a class; for a class, its
            // constructor is used, and a class without one is not checked.
            Method method = resolve instanceof Method ? (Method)resolve :
                            resolve instanceof PhpClass ? ((PhpClass)resolve).getConstructor() :
                            null;
            if (method != null) {
              checkCall(expression, method);
            }
          }
        }
      }

      private void checkCall(@NotNull final ParameterListOwner reference, @NotNull final Function function) {
        final Parameter[] parameters = function.getParameters();
        final PsiElement[] callParams = reference.getParameters();
        // Only positions present in both lists are compared, so surplus or missing arguments are
        // left to other inspections.
        final int length = Math.min(parameters.length, callParams.length);
        for (int i = 0; i < length; ++i) {
          if (parameters[i].isPassByRef() && !canBePassByReference(callParams[i])) {
            holder.registerProblem(callParams[i], DESCRIPTION);
          }
        }
      }
    };

    return visitor;
  }

  private static boolean canBePassByReference(@Nullable PsiElement parameter) {
    // Absent or empty arguments are accepted, so no problem is registered on them.
    if (parameter == null || parameter.getTextLength() <= 0) {
      return true;
    }
    if (PhpPsiUtil.isOfType(parameter.getPrevSibling(), PhpTokenTypes.opVARIADIC)) {
      // argument unpacking with '...'
      return true;
    }

    if (parameter instanceof UnaryExpression) {
      final PsiElement operation = ((UnaryExpression)parameter).getOperation();
      final IElementType elementType = PsiUtilCore.getElementType(operation);
      // `clone`, `@` and prefix increment or decrement are accepted; postfix `$i++` is rejected
      // because the operator is not the first child.
      return elementType == PhpTokenTypes.kwCLONE
             || elementType == PhpTokenTypes.opSILENCE
             || ((elementType == PhpTokenTypes.opDECREMENT || elementType == PhpTokenTypes.opINCREMENT) && operation == parameter.getFirstChild());
    }
    else if (parameter instanceof TernaryExpression) { //cond ? val1 : val2
      final TernaryExpression ternaryExpression = (TernaryExpression)parameter;
      final PsiElement trueVariant = ternaryExpression.getTrueVariant();
      final PsiElement falseVariant = ternaryExpression.getFalseVariant();
      // A ternary is accepted only when both branches are acceptable on their own.
      return canBePassByReference(trueVariant) && canBePassByReference(falseVariant);
    }
    else if (parameter instanceof FieldReference) {
      final FieldReference reference = (FieldReference)parameter;
      // A field reference is accepted unless it reports itself constant with a non-dynamic
      // reference type; such a reference falls through to the list below, which does not include
      // field references.
      if (!reference.isConstant() //self::$constant
          || reference.getReferenceType().isDynamic()) { //self::${expr}
        return true;
      }
    }

    return parameter instanceof Variable ||
           parameter instanceof NewExpression ||
           parameter instanceof ArrayAccessExpression ||
           parameter instanceof AssignmentExpression ||
           parameter instanceof FunctionReference;
  }
}
