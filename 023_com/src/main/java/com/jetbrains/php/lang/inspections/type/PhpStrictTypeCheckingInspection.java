/*
 * Reports return values and call arguments whose inferred type does not fit a scalar declared
 * type, but only in files that declare strict_types. One visitor handles return statements,
 * function calls, method calls and new expressions. The three call kinds share visitFunctionCall,
 * which resolves each callee and walks its parameters through a FunctionParametersHolder. Each
 * check first requires the project language level to have the matching feature, then asks
 * isStrict, whose answer is cached in the visitor's strict field. The static isScalar and
 * canAccept decide which declared types get checked and which inferred types pass.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeParameterTypeQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeReturnTypeQuickFix;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpStrictTypeCheckingInspection extends PhpInspection {
  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    PhpElementVisitor visitor = new PhpElementVisitor() {
      // Caches the strict_types answer for the file of the first element checked; null means not
      // yet computed, and every later element on this visitor reuses it.
      private Boolean strict;

      @Override
      public void visitPhpReturn(final PhpReturn returnStatement) {
        Project project = returnStatement.getProject();

        if (!PhpProjectConfigurationFacade.getInstance(project).getLanguageLevel()
          .hasFeature(PhpLanguageFeature.RETURN_TYPES)) {
          return;
        }
        if (!isStrict(returnStatement)) {
          return;
        }

        // Climbing stops at a class or namespace, so a return that has no enclosing function below
        // those yields null and is skipped.
        Condition<PsiElement> stopAt = Conditions.or(PhpClass.INSTANCEOF, PhpNamespace.INSTANCEOF);
        Function function = PhpPsiUtil.getParentByCondition(returnStatement, true, Function.INSTANCEOF, stopAt);
        if (function == null) {
          return;
        }

        PhpType declaredType = function.getDeclaredType();
        // Only a single scalar type, optionally nullable, is checked; an undeclared return type, a
        // class type or a union of several non-null types returns here.
        if (!isScalar(declaredType)) {
          return;
        }

        List<PsiElement> arguments = PhpIncompatibleReturnTypeInspection.collectArguments(returnStatement);
        for (PsiElement argument : arguments) {
          PhpType inferredType;
          if (argument instanceof PhpTypedElement) {
            inferredType = ((PhpTypedElement)argument).getType().global(project).filterUnknown();
          }
          else if (argument == null) {
            // A null entry is checked as void, so a declared int against it fails canAccept and is
            // reported.
            inferredType = PhpType.VOID;
          }
          else {
            // Arguments that are not typed elements get no inferred type and are skipped by the
            // check below.
            inferredType = null;
          }
          if (inferredType == null || canAccept(declaredType, inferredType)) {
            continue;
          }

          // With several arguments, the offending one is highlighted; with a single argument or a
          // null entry, the whole return statement is. The change-return-type fix is offered only
          // when the inferred type is itself scalar.
          holder.registerProblem(arguments.size() != 1 && argument != null ? argument : returnStatement,
                                 isOnTheFly
                                 ? PhpBundle
                                   .message("inspection.strict.type.checking.return", declaredType,
                                            inferredType.toStringRelativized(function.getNamespaceName()))
                                 : PhpBundle.message("inspection.strict.type.checking.return.batch"),
                                 new LocalQuickFix[]{
                                   isScalar(inferredType) ? new PhpChangeReturnTypeQuickFix(declaredType, inferredType) : null});
        }
      }

      /**
       * strict_types works as a caller setting, meaning that whether or not to apply strict mode to a function call
       * is specified in the file where the call is made, not where the function being called was defined.
       */
      @Override
      public void visitPhpFunctionCall(final FunctionReference reference) {
        visitFunctionCall(reference, reference);
      }

      @Override
      public void visitPhpMethodReference(final MethodReference reference) {
        visitFunctionCall(reference, reference);
      }

      @Override
      public void visitPhpNewExpression(final NewExpression expression) {
        // A new expression without a class reference has nothing to resolve, so its arguments go
        // unchecked.
        ClassReference reference = expression.getClassReference();
        if (reference != null) {
          visitFunctionCall(expression, reference);
        }
      }

      // Checks each argument against the parameters of every valid Function the reference resolves
      // to, so a reference with two targets is checked and reported once per target.
      private void visitFunctionCall(@NotNull final ParameterListOwner parameterListOwner, @NotNull final PhpReference reference) {
        Project project = parameterListOwner.getProject();

        if (!PhpProjectConfigurationFacade.getInstance(project).getLanguageLevel()
          .hasFeature(PhpLanguageFeature.SCALAR_TYPE_HINTS)) {
          return;
        }
        if (!isStrict(parameterListOwner)) {
          return;
        }

        PsiElement[] referenceParameters = parameterListOwner.getParameters();
        if (ArrayUtil.isEmpty(referenceParameters)) {
          return;
        }

        ResolveResult[] results = reference.multiResolve(false);
        for (ResolveResult result : results) {
          if (!result.isValidResult()) {
            continue;
          }
          PsiElement function = result.getElement();
          if (!(function instanceof Function)) {
            continue;
          }

          FunctionParametersHolder functionParameters = new FunctionParametersHolder(((Function)function).getParameters());
          // Callees with no parameters or with more than ten are skipped; see isValid.
          if (!functionParameters.isValid()) {
            continue;
          }

          for (int i = 0; i < referenceParameters.length; i++) {
            PsiElement referenceParameter = referenceParameters[i];
            // After an unpacked argument, positions no longer line up with parameter indexes, so
            // no later argument is checked.
            if (PhpCodeInsightUtil.isUnpackedArgument(referenceParameter)) { // Unable to verify argument's type
              break;
            }
            if (!(referenceParameter instanceof PhpTypedElement)) {
              continue;
            }

            PhpType declaredType = functionParameters.getDeclaredType(i);
            // Null means there are more arguments than parameters and no variadic parameter was
            // reached, so the remaining arguments have nothing to match.
            if (declaredType == null) {
              break;
            }
            if (!isScalar(declaredType)) {
              continue;
            }

            PhpType inferredType = ((PhpTypedElement)referenceParameter).getType().global(project).filterUnknown();
            // Besides canAccept, a nullable declared type passes an inferred null or an inferred
            // type equal to the declared type without null. For example, declared int|null with
            // inferred string fails both tests and is reported.
            if (canAccept(declaredType, inferredType) ||
                PhpType.intersects(PhpType.NULL, declaredType) &&
                (PhpType.NULL.equals(inferredType) || declaredType.filterNull().equals(inferredType))) {
              continue;
            }
            // The parameter-type fix receives index i and is offered only when there is exactly
            // one resolve result and the inferred type is scalar.
            holder.registerProblem(referenceParameter,
                                   isOnTheFly
                                   ? PhpBundle.message(
                                     "inspection.strict.type.checking.parameter", declaredType,
                                     inferredType.toStringRelativized(((Function)function).getNamespaceName()))
                                   : PhpBundle.message("inspection.strict.type.checking.parameter.batch"),
                                   new LocalQuickFix[]{
                                     isScalar(inferredType) && results.length == 1 ?
                                     new PhpChangeParameterTypeQuickFix(i, declaredType, inferredType) : null});
          }
        }
      }

      // Synchronized because the cached field is shared by all calls on this visitor. The first
      // element's file decides for every later element, and an element with no PhpFile parent
      // counts as not strict.
      private synchronized boolean isStrict(@NotNull PsiElement element) {
        if (strict == null) {
          PhpFile file = PhpPsiUtil.getParentByCondition(element, PhpFile.INSTANCEOF);
          strict = file != null && PhpCodeInsightUtil.isStrictTypes(file);
        }
        return strict;
      }

      // Maps argument positions of one callee to declared types, and keeps returning the variadic
      // type once a variadic parameter is reached.
      class FunctionParametersHolder {
        private final Parameter[] myFunctionParameters;

        /**
         * Set only when getDeclaredType reaches a variadic index; after that every index returns
         * variadicDeclaredType, so indexes must be requested in ascending order, as
         * visitFunctionCall does.
         */
        boolean variadic;
        PhpType variadicDeclaredType;

        FunctionParametersHolder(Parameter[] functionParameters) {
          myFunctionParameters = functionParameters;
        }

        boolean isValid() {
          return myFunctionParameters.length > 0 && myFunctionParameters.length <= 10;
        }

        @Nullable
        private PhpType getDeclaredType(int index) {
          if (variadic) {
            return variadicDeclaredType;
          }
          // Past the last parameter with no variadic seen, null tells the caller to stop checking.
          if (index >= myFunctionParameters.length) {
            return null;
          }
          Parameter functionParameter = myFunctionParameters[index];
          variadic = functionParameter.isVariadic();

          PhpType declaredType = functionParameter.getDeclaredType();
          PsiElement value = functionParameter.getDefaultValue();
          // A default of null widens the type, so a parameter written as int $x = null also
          // accepts null.
          if (value instanceof ConstantReference && PhpLangUtil.isNull((ConstantReference)value)) { // NULL argument can also be passed
            declaredType.add(PhpType.NULL);
          }
          // For a variadic parameter the type is unpluralized and cached, so each extra argument
          // is matched against that element type.
          return variadic ? (variadicDeclaredType = declaredType.unpluralize()) : declaredType;
        }
      }
    };
    return visitor;
  }

  /**
   * A single scalar type, optionally nullable, e.g. int or int|null.
   */
  public static boolean isScalar(@NotNull PhpType type) {
    // Example: int|null has two types, one of them null, so it counts; int|string has two types
    // without null and does not; an empty type fails the scalar intersection.
    int size = type.getTypes().size();
    return PhpType.intersects(type, PhpType.SCALAR) && (size == 1 || size == 2 && PhpType.intersects(PhpType.NULL, type));
  }

  static boolean canAccept(@NotNull PhpType declaredType, @NotNull PhpType inferredType) {
    // An undefined inferred type always passes, and so does any type shared with the declared one.
    // A declared float also takes an int through FLOAT_INT, while a declared int with an inferred
    // float fails all three tests.
    return inferredType.isUndefined() ||
           PhpType.intersects(declaredType, inferredType) ||
           PhpType.FLOAT.equals(declaredType) && PhpType.intersects(inferredType, PhpType.FLOAT_INT);
  }
}
