/*
 * Flags PHP calls whose arguments do not fit the callee's declared parameters. The visitor covers
 * function calls, method calls and new expressions, resolves each to its candidates, and passes
 * them with the call's arguments to checkCall. checkCall asks processSignatures to expand each
 * resolved function into signature variants through collectSignatureVariants, and records count
 * and type problems for every variant. It then walks the variants by signature length and problem
 * count. It stays silent at the first variant that fits, skips variants with too many arguments,
 * and otherwise reports the first remaining one.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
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

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        PsiElement parent = reference.getParent();
        // Function references nested in a PhpUse are left unchecked.
        if (parent instanceof PhpUse) return;

        if (reference.getNameNode() != null) {
          // multiResolve(false) yields every candidate, and all of them go to checkCall together.
          final ResolveResult[] results = ((PsiPolyVariantReference) reference.getReference()).multiResolve(false);
          checkCall(reference, results, reference.getParameters(), holder);
        }
      }

      @Override
      public void visitPhpMethodReference(MethodReference call) {
        if (call.getNameNode() != null) {
          PsiElement parent = call.getParent();
          // Method names inside a trait use rule are not checked as calls.
          if (parent instanceof PhpTraitUseRule) return;

          ResolveResult[] results = ((PsiPolyVariantReference) call.getReference()).multiResolve(false);
          // When the first candidate is a PhpDocMethod, resolution is repeated with the
          // incomplete-code flag set, and those results replace the first set.
          if (results.length > 0 && results[0].getElement() instanceof PhpDocMethod) {
            results = ((PsiPolyVariantReference) call.getReference()).multiResolve(true);
          }
          checkCall(call, results, call.getParameters(), holder);
        }
      }

      @Override
      public void visitPhpNewExpression(NewExpression expression) {
        ClassReference classReference = expression.getClassReference();
        if (classReference != null) {
          ResolveResult[] results = classReference.multiResolve(false);
          // Only a single target is checked; none or several candidates skip the expression.
          if (results.length == 1 && results[0].getElement() instanceof Method) {
            checkCall(expression, results, expression.getParameters(), holder);
          } else if (results.length == 1 && results[0].getElement() instanceof PhpClass) {
            // A class target is checked against its constructor; if getConstructor returns null,
            // no check runs and any argument count passes.
            Method constructor = ((PhpClass) results[0].getElement()).getConstructor();
            if (constructor != null) {
              checkCall(expression, PsiElementResolveResult.createResults(constructor), expression.getParameters(), holder);
            }
          }
        }
      }
    };
  }

  /**
   * Pools problem maps for every signature variant of every resolved function into one list, then
   * reports at most one map. An empty results array does nothing.
   */
  private static void checkCall(final PhpPsiElement call, ResolveResult[] results, final PsiElement[] callParams, final ProblemsHolder holder) {
    if (results.length > 0) {
      final PhpType[] callTypes = new PhpType[callParams.length];
      for (int i = 0, paramsLength = callParams.length; i < paramsLength; i++) {
        // Argument types are computed once and reused for every variant.
        callTypes[i] = new PhpType().add(callParams[i]).globalLocationAware(callParams[i]).filterNull();
      }

      // warnings = [ [ signature (list-of-documented-params), warnings for each param (customized name and type-mismatch) ] ]
      final List<Pair<List<Parameter>, Map<PsiElement, Pair<ProblemHighlightType, String>>>> warnings = new ArrayList<Pair<List<Parameter>, Map<PsiElement, Pair<ProblemHighlightType, String>>>>();
      // Type names in messages are printed relative to the enclosing named element's namespace, or
      // to the root namespace when there is none.
      final PhpNamedElement pos = PsiTreeUtil.getParentOfType(call, PhpNamedElement.class);
      final String ns = pos != null ? pos.getNamespaceName() : "\\";
      processSignatures(results, new Processor<List<Parameter>>() {
        @Override
        public boolean process(List<Parameter> declParams) {
          final PhpIndex phpIndex = PhpIndex.getInstance(call.getProject());
          // Each variant's map is added to warnings before checking, so a fitting variant is still
          // present with an empty map.
          HashMap<PsiElement, Pair<ProblemHighlightType, String>> problems = new com.intellij.util.containers.HashMap<PsiElement, Pair<ProblemHighlightType, String>>();
          warnings.add(new Pair<List<Parameter>, Map<PsiElement, Pair<ProblemHighlightType, String>>>(declParams, problems));
          // A count problem returns before any type check, so such a variant holds one entry,
          // keyed by the call.
          if (callParams.length > declParams.size()) {
            // too many params
            problems.put(call, null);
            return true;
          } else if (callParams.length < declParams.size()) {
            // A shortfall is not reported when the last argument is preceded by the variadic
            // operator, as in f(...$args). Example: for declaration (a, b) and call f($x), the
            // error names b, which is declParams.get(1).
            if (callParams.length == 0 || !PhpPsiUtil.isOfType(callParams[callParams.length - 1].getNode().getTreePrev(), PhpTokenTypes.opVARIADIC) ){
              // missing required param
              problems.put(call, Pair.create(ProblemHighlightType.GENERIC_ERROR, holder.isOnTheFly() ?
                                                                                 PhpBundle.message("inspection.missing_param", declParams.get(callParams.length).getName()) :
                                                                                 "Required parameter missing"));
              return true;
            }
          }

          for (int i = 0; i < declParams.size(); i++) {
            Parameter declParameter = declParams.get(i);
            PhpType declType = declParameter.getType().global(call.getProject()).filterNull();
            // Only positions that have an argument are compared, and an argument of undefined type
            // is never flagged.
            if (callTypes.length > i && !callTypes[i].isUndefined() && !declType.isConvertibleFrom(callTypes[i], phpIndex)) {
              // type mismatch at argument i
              problems.put(callParams[i], Pair.create(ProblemHighlightType.WEAK_WARNING, holder.isOnTheFly() ?
                                                                                         PhpBundle.message("inspection.wrong_param_type", callTypes[i].toStringRelativized(ns), declType.toStringRelativized(ns)) :
                                                                                         "Parameter '#ref' type is not compatible with declaration"));
            }
          }
          return true;
        }
      });
      Collections.sort(warnings, new Comparator<Pair<List<Parameter>, Map<PsiElement, Pair<ProblemHighlightType, String>>>>() {
        @Override
        public int compare(Pair<List<Parameter>, Map<PsiElement, Pair<ProblemHighlightType, String>>> o1,
                           Pair<List<Parameter>, Map<PsiElement, Pair<ProblemHighlightType, String>>> o2) {
          // Shorter signatures come first; ties go to the variant with fewer problems.
          int sizeDifference = o1.getFirst().size() - o2.getFirst().size();
          return sizeDifference != 0 ? sizeDifference : o1.second.size() - o2.second.size();
        }
      });
      // Example: (a, b = 1) called as f($x, $y) gives [a] with the null marker first, then [a, b].
      // [a] is skipped, and [a, b] is either silent or has its type warnings reported.
      for (Pair<List<Parameter>, Map<PsiElement, Pair<ProblemHighlightType, String>>> warning : warnings) {
        // An empty map means this variant fits, so the call is accepted and nothing is reported.
        if (warning.getSecond().size() <= 0) {
          break;
        }
        if (warning.getSecond().values().contains(null)) {
          continue;
        }
        for (Map.Entry<PsiElement, Pair<ProblemHighlightType, String>> problem : warning.getSecond().entrySet()) {
          holder.registerProblem(problem.getKey(), problem.getValue().second, problem.getValue().first, LocalQuickFix.EMPTY_ARRAY);
        }
        // Only the first qualifying variant is reported; if every variant holds the null marker,
        // the loop ends with nothing registered.
        break;
      }
    }
  }

  private static void processSignatures(ResolveResult[] results, Processor<List<Parameter>> processor) {
    for (ResolveResult result : results) {
      // Only valid Function results produce signatures. Other elements add none, so checkCall then
      // has an empty list and reports nothing.
      if (result.getElement() instanceof Function && result.isValidResult()) {
        Function function = (Function) result.getElement();
        Parameter[] declParams = function.getParameters();
        // Functions with more than 10 parameters are skipped.
        if (declParams.length > 10) { // precondition to avoid 2^n blowout
          continue;
        }
        collectSignatureVariants(declParams, processor);
      }
    }
  }

  /**
   * Builds every signature that keeps each prefix of required parameters while allowing each leading
   * run of optional or variadic ones. For (a, b = 1), this gives [a] and [a, b].
   */
  private static void collectSignatureVariants(Parameter[] declParams, Processor<List<Parameter>> processor) {
    // sigs.get(0) always holds the full signature. Trace for (a, b = 1, c = 2): after a [[a]],
    // after b [[a, b], [a]], after c [[a, b, c], [a], [a, b]].
    List<List<Parameter>> sigs = new ArrayList<List<Parameter>>();
    sigs.add(new ArrayList<Parameter>());
    for (Parameter declParam : declParams) {
      // The size is captured first, so copies appended during this pass do not receive the current
      // parameter.
      int sigsSize = sigs.size();
      for (int i = 0; i < sigsSize; i++) {
        List<Parameter> sig = sigs.get(i);
        if (declParam.isOptional() || declParam.isVariadic()) {
          // Only the full signature takes further optional parameters, so no variant skips one in
          // the middle.
          if (i > 0) continue;
          sigs.add(new ArrayList<Parameter>(sig));
        }
        // A required parameter is appended to every variant, including ones cut short before an
        // earlier optional parameter. For (a = 1, b) this gives [a, b] and [b].
        sig.add(declParam);
      }
    }
    for (List<Parameter> sig : sigs) {
      // The processor's return value is ignored, so every variant is processed.
      processor.process(sig);
    }
  }
}
