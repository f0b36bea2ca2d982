/*
 * Flags calls, object creations, attributes and pipe steps that pass more arguments than their
 * resolved target declares, and highlights only the surplus arguments. Each visitor resolves its
 * target to functions or classes. argumentCountMismatch then decides for each candidate whether
 * the call overflows, exempting variadic, underscore-named and argument-reading targets as the two
 * options allow. A problem is reported only when every resolved candidate overflows, and the
 * required count shown is the smallest declaration among them. Property hook calls and pipe
 * expressions are checked against fixed limits instead of through resolution.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.parameterCountMismatch.PhpChangeFunctionSignatureFromUsageQuickFix;
import com.jetbrains.php.lang.inspections.parameterCountMismatch.PhpFuncGetArgUsageProvider;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpCallableFunction;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PipeExpression;
import com.jetbrains.php.lang.psi.elements.impl.MethodReferenceImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.codeInspection.options.OptPane.checkbox;
import static com.intellij.codeInspection.options.OptPane.pane;

public final class PhpMethodParametersCountMismatchInspection extends PhpInspection {

  /**
   * When true, a target whose last parameter is named "_" is not reported. The field name is also
   * the checkbox id in getOptionsPane, so the two must change together.
   */
  public boolean DISABLE_FOR__PARAMETER = true;

  /**
   * When true, functions in which PhpFuncGetArgUsageProvider finds argument-reading calls are not
   * reported. Like the field above, it is bound to its checkbox by name.
   */
  public boolean DISABLE_FOR_FUNC_ARG = true;

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpNewExpression(NewExpression expression) {
        ClassReference classReference = expression == null ? null : expression.getClassReference();
        // Without a class reference, the created class sits as the expression's first child, so it
        // is checked directly instead of through resolution.
        if (classReference == null) {
          PhpClass phpClass = expression == null ? null :
                              ObjectUtils.tryCast(expression.getFirstPsiChild(), PhpClass.class);
          if (phpClass != null) {
            inspect(expression.getParameterList(), Collections.singleton(phpClass));
          }
          return;
        }

        inspect(expression.getClassReference(), expression.getParameterList());
      }

      @Override
      public void visitPhpAttribute(final PhpAttribute attribute) {
        inspect(attribute.getClassReference(), attribute.getParameterList());
      }

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        // Property hook calls are handled entirely there. A true result skips the generic check
        // even when nothing was reported.
        if (tryCheckPropertyHookCall(reference)) {
          return;
        }
        inspect(reference, reference.getParameterList());
      }

      @Override
      public void visitPhpPipeExpression(@NotNull PipeExpression expression) {
        // Only a first-class callable on the right side is checked. The pipe hands it exactly one
        // value, so it overflows only when every resolved candidate declares zero parameters.
        // Unresolved callables and callables built from an array creation are skipped.
        final PsiElement rightOperand = PhpPsiUtil.unparenthesize(expression.getRightOperand());
        if (rightOperand instanceof PhpCallableFunction) {
          final PhpCallableFunction callableFunction = (PhpCallableFunction) rightOperand;
          final Collection<?> resolvedFunctions = callableFunction.multiResolveStrict(Function.class);
          if (resolvedFunctions.isEmpty()) {
            return;
          }
          if (ContainerUtil.exists(resolvedFunctions, e -> ((Function) e).getParameters().length != 0)) {
            return;
          }
          if (callableFunction.getFirstChild() instanceof ArrayCreationExpression) {
            return;
          }
        } else {
          return;
        }

        // The problem is anchored on the callable's variadic token, since the pipe has no argument
        // list to highlight. Without that token nothing is reported.
        final ASTNode variadicNode = rightOperand.getNode().findChildByType(PhpTokenTypes.opVARIADIC);
        if (variadicNode == null) {
          return;
        }
        final PsiElement variadic = variadicNode.getPsi();
        if (variadic == null) {
          return;
        }
        // These counts are fixed: the pipe passes one value, and the checks above proved that
        // every candidate takes none.
        final int passed = 1;
        final int required = 0;
        final String message = PhpBundle.message("inspection.method.parameters.count.mismatch", passed, required);
        holder.registerProblem(variadic, message, ProblemHighlightType.LIKE_UNUSED_SYMBOL);
      }

      // Recognises a hook call through getFieldReferencedFromPropertyHookCall, then allows set one
      // argument and get none. The highlight runs from the first extra argument to the last. For
      // example, set($a, $b) gives passed 2, a highlight covering $b, and a message with counts 2
      // and 1.
      private boolean tryCheckPropertyHookCall(@NotNull FunctionReference reference) {
        if (!(reference instanceof MethodReference)) return false;

        final String name = ((MethodReference)reference).getName();
        if (name == null) return false;

        if (MethodReferenceImpl.getFieldReferencedFromPropertyHookCall(((MethodReference)reference).getClassReference()) == null) {
          return false;
        }

        final ParameterList argumentsList = ((MethodReference)reference).getParameterList();
        if (argumentsList == null) return false;

        final PsiElement[] args = argumentsList.getParameters();
        final int passed = argumentsList.getParameters().length;
        if ((name.equals("set") && passed > 1) || (name.equals("get") && passed > 0)) {
          final PsiElement newValueParam = argumentsList.getParameter(name.equals("set") ? 1 : 0);
          // Returning true here still suppresses the generic check for this call.
          if (newValueParam == null) return true;

          final String message = PhpBundle.message("inspection.method.parameters.count.mismatch", passed, name.equals("set") ? 1 : 0);
          final TextRange textRange =
              TextRange.create(newValueParam.getTextRangeInParent().getStartOffset(),
                               args[passed - 1].getTextRangeInParent().getEndOffset());
          holder.registerProblem(argumentsList, message, ProblemHighlightType.LIKE_UNUSED_SYMBOL, textRange);
        }

        return true;
      }

      private void inspect(@Nullable PhpReference reference, @Nullable ParameterList argumentsList) {
        if (reference == null || argumentsList == null) {
          return;
        }

        // Every resolve candidate is kept, including ones whose element is null.
        // argumentCountMismatch treats a null element as no mismatch, and that alone blocks the
        // report.
        inspect(argumentsList, ContainerUtil.map(reference.multiResolve(false), ResolveResult::getElement));
      }

      private void inspect(@Nullable ParameterList argumentsList, Collection<PsiElement> resolvedElements) {
        if (argumentsList == null || resolvedElements.isEmpty()) {
          return;
        }

        // All candidates must overflow, so one compatible candidate silences the report. Example:
        // candidates declaring 2 and 3 parameters and a call with 4 arguments give requiredCount
        // 2, a message with 4 and 2, and a highlight from the third argument to the fourth.
        if (ContainerUtil.all(resolvedElements, element -> argumentCountMismatch(argumentsList, element))) {
          int requiredCount = resolvedElements
            .stream()
            .mapToInt(element -> {
              if (element instanceof Function) {
                return ((Function)element).getParameters().length;
              }
              else if (element instanceof PhpClass) {
                final Function constructor = ((PhpClass)element).getConstructor();
                // A class without a constructor counts as taking no arguments.
                return constructor != null ? constructor.getParameters().length : 0;
              }
              else return 0;
            })
            .min()
            .orElse(0);
          PsiElement[] passedArguments = argumentsList.getParameters();
          int passedCount = passedArguments.length;

          final String message = PhpBundle.message("inspection.method.parameters.count.mismatch", passedCount, requiredCount);
          final LocalQuickFix[] fixes = PhpChangeFunctionSignatureFromUsageQuickFix.getFixes(argumentsList, isOnTheFly);
          // Because each candidate overflowed, passedCount exceeds the minimum, which keeps index
          // requiredCount inside the argument array.
          if(passedCount > requiredCount) {
            PsiElement first = passedArguments[requiredCount];
            //start the highlighting at a preceding colon, if any
            PsiElement prevColon = PhpPsiUtil.getPrevSiblingByCondition(first, e -> PhpPsiUtil.isOfType(e, PhpTokenTypes.opCOLON));
            if(prevColon != null){
              first = prevColon;
            }
            final TextRange textRange =
            TextRange.create(first.getTextRangeInParent().getStartOffset(),
                             passedArguments[passedArguments.length - 1].getTextRangeInParent().getEndOffset());

            holder.registerProblem(argumentsList, message, ProblemHighlightType.LIKE_UNUSED_SYMBOL, textRange, fixes);
          }
        }
      }

      // Classes are judged by their constructor, which may be null. Anything that is neither a
      // class nor a function never counts as a mismatch.
      private boolean argumentCountMismatch(@NotNull ParameterList argumentsList, @Nullable PsiElement element) {
        if (element instanceof PhpClass) {
          return argumentCountMismatch(argumentsList, ((PhpClass)element).getConstructor());
        }
        else if (element instanceof Function) {
          return argumentCountMismatch(argumentsList, (Function)element);
        }
        return false;
      }

      private boolean argumentCountMismatch(@NotNull ParameterList argumentsList, @Nullable Function function) {
        int numberOfParametersInCall = argumentsList.getParameters().length;
        // A missing function, as for a class without a constructor, is treated as declaring no
        // parameters, so any argument overflows.
        Parameter[] parameters = function != null ? function.getParameters() : Parameter.EMPTY_ARRAY;
        int numberOfParametersInDeclaration = parameters.length;

        if (numberOfParametersInCall <= numberOfParametersInDeclaration) {
          return false;
        }

        // The last declared parameter decides the exemptions. An underscore name (when enabled) or
        // a variadic parameter absorbs any number of extra arguments.
        if (numberOfParametersInDeclaration > 0) {
          if (DISABLE_FOR__PARAMETER && parameters[numberOfParametersInDeclaration - 1].getName().equals("_")) {
            return false;
          }
          if (parameters[numberOfParametersInDeclaration - 1].isVariadic()) {
            return false;
          }
        }

        if (DISABLE_FOR_FUNC_ARG && function != null && PhpFuncGetArgUsageProvider.containsGetArgFunctionUsage(function)) {
          return false;
        }
        return true;
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        visitPhpFunctionCall(reference);
      }
    };
  }

  @Override
  public @NotNull OptPane getOptionsPane() {
    // The checkbox ids must equal the public field names above, since that is how the options are
    // bound.
    return pane(checkbox("DISABLE_FOR__PARAMETER", PhpBundle.message("inspection.method.parameters.count.mismatch.option.ignore.underscore")),
                checkbox("DISABLE_FOR_FUNC_ARG", PhpBundle.message("inspection.method.parameters.count.mismatch.option.ignore.func.get.arg")));
  }

}
