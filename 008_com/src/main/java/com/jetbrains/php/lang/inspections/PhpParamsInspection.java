/*
 * Checks the arguments of function calls, method calls and `new` expressions against the
 * parameters of the declarations they resolve to. Each resolved function is expanded into
 * signature variants, one for each way of leaving out its optional or variadic parameters. Each
 * variant is tested for missing arguments and incompatible argument types. If any variant passes,
 * nothing is reported. Otherwise the problems of the variant with the fewest parameters, and then
 * the fewest problems, are registered.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Processor;
import com.intellij.util.containers.HashMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTraitUseRule;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PhpParamsInspection extends PhpInspection {
  /**
   * Orders failed variants by parameter count first and problem count second, so that after
   * sorting the shortest, least-broken signature comes first.
   */
  private static final Comparator<Pair<List<Parameter>, Map<PsiElement, String>>> COMPARATOR =
    new Comparator<Pair<List<Parameter>, Map<PsiElement, String>>>() {
      public int compare(Pair<List<Parameter>, Map<PsiElement, String>> o1,
                         Pair<List<Parameter>, Map<PsiElement, String>> o2) {
        final int i = o1.getFirst().size() - o2.getFirst().size();
        return i != 0 ? i : o1.second.size() - o2.second.size();
      }
    };

  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    PhpElementVisitor visitor = new PhpElementVisitor() {
      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        // A function name inside a `use` statement is an import, not a call, so it has no
        // arguments to check.
        if (reference.getParent() instanceof PhpUse) {
          return;
        }

        if (reference.getNameNode() != null) {
          // All resolve candidates are passed on, so a call matching any one overload or duplicate
          // definition is accepted.
          ResolveResult[] results = ((PsiPolyVariantReference)reference.getReference()).multiResolve(false);
          checkCall(reference, results, reference.getParameters(), holder);
        }
      }

      @Override
      public void visitPhpMethodReference(final MethodReference call) {
        if (call.getNameNode() != null) {
          // Method names in a trait use rule are not calls, so they are skipped.
          if (call.getParent() instanceof PhpTraitUseRule) {
            return;
          }
          ResolveResult[] results = ((PsiPolyVariantReference)call.getReference()).multiResolve(false);
          if (results.length > 0 && results[0].getElement() instanceof PhpDocMethod) {
            // PhpDoc methods: resolve again with incomplete code allowed
            results = ((PsiPolyVariantReference)call.getReference()).multiResolve(true);
          }
          checkCall(call, results, call.getParameters(), holder);
        }
      }

      @Override
      public void visitPhpNewExpression(NewExpression expression) {
        ClassReference classReference = expression.getClassReference();
        if (classReference != null) {
          ResolveResult[] results = classReference.multiResolve(false);
          // Only a single unambiguous resolve result is checked; a class without a constructor
          // gets no argument check.
          if (results.length == 1 && results[0].getElement() instanceof Method) {
            checkCall(expression, results, expression.getParameters(), holder);
          }
          else if (results.length == 1 && results[0].getElement() instanceof PhpClass) {
            Method constructor = ((PhpClass)results[0].getElement()).getConstructor();
            if (constructor != null) {
              checkCall(expression, PsiElementResolveResult.createResults(constructor), expression.getParameters(), holder);
            }
          }
        }
      }
    };

    return visitor;
  }

  private static void checkCall(PhpPsiElement call, ResolveResult[] results, final PsiElement[] callParams,
                                final ProblemsHolder holder) {
    if (results.length > 0) {
      // Argument types are computed once per call and shared by every signature variant the
      // processor tests.
      final PhpType[] callTypes = new PhpType[callParams.length];
      for (int i = 0, paramsLength = callParams.length; i < paramsLength; i++) {
        callTypes[i] = new PhpType().add(callParams[i]).globalLocationAware(callParams[i]).filterNull();
      }

      final List<Pair<List<Parameter>, Map<PsiElement, String>>> warnings = new ArrayList<>();

      final PhpNamedElement pos = PsiTreeUtil.getParentOfType(call, PhpNamedElement.class);
      // The namespace of the enclosing named element, or the root `\`, is used to shorten type
      // names in messages.
      final String ns = pos != null ? pos.getNamespaceName() : "\\";
      boolean processed = processSignatures(results, new Processor<List<Parameter>>() {
        public boolean process(List<Parameter> declParams) {
          final PhpIndex phpIndex = PhpIndex.getInstance(call.getProject());
          final HashMap<PsiElement, String> problems = new HashMap<>();
          // The entry is recorded before any check runs, so variants that stop early are still
          // ranked later.
          warnings.add(new Pair<>(declParams, problems));

          if (callParams.length < declParams.size()) {
            // A missing argument is tolerated only when the last argument is unpacked with `...`;
            // for `f($a, $b)` called as `f(1)`, this reports the missing `b`, which is
            // `declParams.get(1)`.
            if (callParams.length == 0 ||
                !PhpPsiUtil.isOfType(callParams[callParams.length - 1].getNode().getTreePrev(), PhpTokenTypes.opVARIADIC)) {
              problems.put(call, holder.isOnTheFly()
                                 ? PhpBundle.message("inspection.missing_param", declParams.get(callParams.length).getName())
                                 : "Required parameter missing");
              return false;
            }
          }

          boolean result = true;
          for (int i = 0; i < declParams.size(); ++i) {
            Parameter declParameter = declParams.get(i);
            PhpType declType = declParameter.getType().global(call.getProject()).filterNull();

            // Arguments with undefined types, and declared parameters beyond the argument count,
            // are not type-checked.
            if (callTypes.length > i && !callTypes[i].isUndefined()
                && !declType.isConvertibleFrom(callTypes[i], phpIndex)) {
              problems.put(callParams[i], holder.isOnTheFly()
                                          ? PhpBundle
                                            .message("inspection.wrong_param_type", callTypes[i].toStringRelativized(ns),
                                                     declType.toStringRelativized(ns))
                                          : "Parameter '#ref' type is not compatible with declaration");
              result = false;
            }
          }

          return result;
        }
      });
      // True means some variant had no problems, so the call is valid.
      if (processed) {
        return;
      }

      Collections.sort(warnings, COMPARATOR);
      for (final Pair<List<Parameter>, Map<PsiElement, String>> warning : warnings) {
        // Once sorted, a variant with no problems ends reporting; failing variants are always
        // added with at least one problem.
        if (warning.second.size() <= 0) {
          return;
        }
        // A variant whose map holds a null message is passed over, and the next-ranked one is used
        // instead.
        if (!warning.second.values().contains(null)) {
          for (Map.Entry<PsiElement, String> problem : warning.second.entrySet()) {
            holder.registerProblem(problem.getKey(), problem.getValue());
          }
          break;
        }
      }
    }
  }

  /**
   * Returns true on the first valid function candidate that has a variant accepted by the
   * processor, and false if none has.
   */
  private static boolean processSignatures(ResolveResult[] results, Processor<List<Parameter>> processor) {
    for (ResolveResult result : results) {
      if (result.getElement() instanceof Function && result.isValidResult()) {
        Function function = (Function)result.getElement();
        Parameter[] declParams = function.getParameters();
        // Functions with more than ten parameters are skipped, because each optional parameter
        // doubles the number of variants.
        if (declParams.length > 10) {
          continue;
        }

        if (collectSignatureVariants(declParams, processor)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Builds every subsequence of the parameters that keeps all required ones; each optional or
   * variadic parameter forks every existing list into a copy without it and the original with it.
   * For `(a, b = 1, ...c)` this yields `[a,b,c]`, `[a,c]`, `[a,b]` and `[a]`. Arguments are
   * matched by position against each list.
   */
  private static boolean collectSignatureVariants(Parameter[] declParams, Processor<List<Parameter>> processor) {
    List<List<Parameter>> sigs = new ArrayList<>();
    sigs.add(new ArrayList<>());
    for (final Parameter declParam : declParams) {
      int sigsSize = sigs.size();
      for (int i = 0; i < sigsSize; i++) {
        final List<Parameter> sig = sigs.get(i);
        if (declParam.isOptional() || declParam.isVariadic()) {
          sigs.add(new ArrayList<>(sig));
        }
        sig.add(declParam);
      }
    }
    for (List<Parameter> sig : sigs) {
      if (processor.process(sig)) {
        return true;
      }
    }
    return false;
  }

}
