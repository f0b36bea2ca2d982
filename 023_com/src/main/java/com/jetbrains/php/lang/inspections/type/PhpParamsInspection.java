/*
 * Reports PHP calls whose arguments fit no signature of the callee. The visitor handles function
 * calls, method calls and new expressions, resolves each one to its candidate declarations, and
 * passes them to checkCall. checkCall computes the argument types once. processSignatures then
 * feeds each candidate parameter list to a processor that records missing-argument or type
 * problems for that signature; for runtime-library functions it feeds every optional-parameter
 * variant. If any signature passes, nothing is reported; otherwise registerProblems reports the
 * failures of one chosen signature.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.library.PhpRuntimeLibraryRootsProvider;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.PhpInspection;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;

public class PhpParamsInspection extends PhpInspection {

  /**
   * Orders recorded failures so the shortest parameter list comes first and, among equal lengths,
   * the one with fewer problems. For example, a 2-parameter list with 3 problems sorts before a
   * 3-parameter list with 1 problem.
   */
  private static final Comparator<Pair<List<Parameter>, Map<PsiElement, String>>> COMPARATOR = (o1, o2) -> {
    int i = o1.getFirst().size() - o2.getFirst().size();
    return i != 0 ? i : o1.second.size() - o2.second.size();
  };


  @Override
  @NotNull
  @SuppressWarnings("unchecked")
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {

      // Computed once per visitor. Functions declared under these roots get their optional
      // parameters expanded into separate signatures.
      private final Set<VirtualFile> extensionRoots = PhpRuntimeLibraryRootsProvider.getLibraryRoots(holder.getProject());

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {

        // A function named in a use import is not a call, so there are no arguments to check.
        if (reference.getParent() instanceof PhpUse) {
          return;
        }

        final ResolveResult[] results = reference.multiResolve(false);
        checkCall(reference, results, reference.getParameters(), extensionRoots, holder);
      }

      @Override
      public void visitPhpMethodReference(MethodReference call) {
        if (call.getNameNode() != null) {
          // Method names inside a trait use rule are not invocations.
          if (call.getParent() instanceof PhpTraitUseRule) {
            return;
          }
          ResolveResult[] results = ((PsiPolyVariantReference)(call.getReference())).multiResolve(false);
          // When the first candidate comes from a @method doc tag, resolution is repeated with
          // multiResolve(true), the incomplete-code mode, and those results replace the first
          // ones.
          if (results.length > 0 && results[0].getElement() instanceof PhpDocMethod) {
            results = ((PsiPolyVariantReference)(call.getReference())).multiResolve(true);
          }
          checkCall(call, results, call.getParameters(), extensionRoots, holder);
        }
      }

      @Override
      public void visitPhpNewExpression(NewExpression expression) {
        final ClassReference classReference = expression.getClassReference();
        if (classReference != null) {
          final ResolveResult[] results = classReference.multiResolve(false);
          // Only an unambiguous resolve is checked. A class reference that resolves straight to a
          // method is checked against that method.
          if (results.length == 1 && results[0].getElement() instanceof Method) {
            checkCall(expression, results, expression.getParameters(), extensionRoots, holder);
          }
          else if (results.length == 1 && results[0].getElement() instanceof PhpClass) {
            // If the class has no constructor, the arguments of the new expression are not
            // checked.
            final Method constructor = ((PhpClass)results[0].getElement()).getConstructor();
            if (constructor != null) {
              checkCall(expression, PsiElementResolveResult.createResults(constructor), expression.getParameters(), extensionRoots, holder);
            }
          }
        }
      }
    };
  }

  /**
   * Returns without reporting when there are no candidates or when any candidate signature accepts
   * the call. Otherwise it hands one problem map per rejected signature to registerProblems.
   */
  private static void checkCall(PhpPsiElement call,
                                ResolveResult[] results,
                                PsiElement[] callParams,
                                Set<VirtualFile> extensionRoots,
                                ProblemsHolder holder) {
    if (results.length > 0) {
      final PhpType[] callTypes = new PhpType[callParams.length];
      int paramsLength = callParams.length;
      for (int i = 0; i < paramsLength; i++) {
        // Null and unknown parts are removed from each argument type. The types are computed once
        // here and shared by every signature checked below.
        callTypes[i] = new PhpType().add(callParams[i]).globalLocationAware(callParams[i]).filterNull().filterUnknown();
      }
      final List<Pair<List<Parameter>, Map<PsiElement, String>>> warnings = new ArrayList<>();
      final boolean onTheFly = holder.isOnTheFly();
      if (processSignatures(results, extensionRoots, declParams -> {
        final HashMap<PsiElement, String> problems = new HashMap<>();
        warnings.add(new Pair<>(declParams, problems));
        // True when the last argument is spread (...$x). Its count is unknown, so the
        // missing-parameter check is skipped and that argument is not type-checked.
        final boolean unpackedArgument = callParams.length > 0 && PhpCodeInsightUtil.isUnpackedArgument(callParams[callParams.length - 1]);

        // A missing argument rejects this signature without running type checks. Returning false
        // makes processSignatures move on to the next signature.
        if (checkMissingParameter(call, callParams, declParams, problems, onTheFly, unpackedArgument)) {
          return false;
        }

        return checkParametersTypes(call, callParams, callTypes, declParams, problems, onTheFly, unpackedArgument);
      })) {
        // Some signature accepted the call, so the failures recorded for the other signatures are
        // dropped.
        return;
      }
      registerProblems(holder, warnings);
    }
  }


  /**
   * Reports at most one failed signature: the first in COMPARATOR order whose messages contain no
   * null. It stops without reporting when it reaches an entry with no problems.
   */
  private static void registerProblems(ProblemsHolder holder, List<Pair<List<Parameter>, Map<PsiElement, String>>> warnings) {
    Collections.sort(warnings, COMPARATOR);
    for (Pair<List<Parameter>, Map<PsiElement, String>> warning : warnings) {
      if (warning.second.size() <= 0) {
        break;
      }
      if (!warning.second.values().contains(null)) {
        warning.second.forEach((key, value) -> holder.registerProblem(key, value));
        break;
      }
    }
  }

  private static boolean checkParametersTypes(PhpPsiElement call,
                                              PsiElement[] callParams,
                                              PhpType[] callTypes,
                                              List<Parameter> declParams,
                                              HashMap<PsiElement, String> problems,
                                              boolean isOnTheFly,
                                              boolean unpackedArgument) {
    boolean result = true;
    final PhpNamedElement pos = PsiTreeUtil.getParentOfType(call, PhpNamedElement.class);
    // The namespace is used to shorten type names in messages. It falls back to the global
    // namespace when the call has no named-element ancestor.
    final String ns = pos != null ? pos.getNamespaceName() : "\\";
    final PhpIndex phpIndex = PhpIndex.getInstance(call.getProject());
    // Parameters are matched positionally. The loop stops at the index of a spread last argument,
    // so f($a, ...$rest) checks only declared parameter 0.
    for (int i = 0; i < declParams.size() && !(callParams.length - 1 == i && unpackedArgument); i++) {
      // result is threaded through every parameter. One failing parameter fails the whole
      // signature, but later parameters are still checked so that all their problems are
      // collected.
      result = checkDeclType(callParams, isOnTheFly, callTypes, ns, phpIndex, problems, result, i, declParams.get(i));
    }
    return result;
  }

  @NotNull
  private static PhpType getParameterType(Parameter declParameter) {
    // Union of the type hint and the doc type, with null filtered out.
    PhpType declType = new PhpType()
      .add(declParameter.getDeclaredType())
      .add(declParameter.getDocType())
      .globalLocationAware(declParameter)
      .filterNull();

    // For a variadic parameter, the element type is added next to the array type. Each spread-out
    // argument can then match, e.g. int[] also admits int.
    if (declParameter.isVariadic()) {
      declType.add(declType.unpluralize());
    }

    // Optional parameters with a known type also accept VOID.
    if (declParameter.isOptional() && !declType.isEmpty()) {
      declType = PhpType.builder()
        .add(declType)
        .add(PhpType.VOID)
        .build();
    }

    final PhpType type = declType;
    return type;
  }

  /**
   * Returns true, if error
   */
  private static boolean checkMissingParameter(PhpPsiElement call,
                                               PsiElement[] callParams,
                                               List<Parameter> declParams,
                                               HashMap<PsiElement, String> problems,
                                               boolean isOnTheFly,
                                               boolean unpackedArgument) {
    // Arguments are positional, so every parameter up to the last required one must be passed,
    // even an optional one. For (a, b = 1, c, d = 2), lastRequired is 2 and one later parameter
    // (d) is not required, so at least 4 - 1 = 3 arguments are needed. A call with two arguments
    // reports c, the parameter at index callParams.length.
    int lastRequired = ContainerUtil.lastIndexOf(declParams, parameter -> required(parameter));
    // With no required parameter, every parameter is counted as not required, so the minimum
    // becomes 0.
    if (lastRequired < 0) lastRequired = 0;
    final long notRequiredCount = IntStream.range(lastRequired, declParams.size()).filter(i -> !required(declParams.get(i))).count();
    if (callParams.length < declParams.size() - notRequiredCount && !unpackedArgument) {
      // The index is in range because callParams.length is below the minimum, which never exceeds
      // declParams.size().
      problems.put(call, isOnTheFly ? PhpBundle.message("inspection.missing_param", declParams.get(callParams.length).getName()) :
                         "Required parameter missing");
      return true;
    }
    return false;
  }

  /**
   * Checks the declared parameter at index from against the argument at from. A variadic parameter
   * is checked against every argument from there on. It records a message for each incompatible
   * argument and returns false if any fails; otherwise it returns the incoming result.
   */
  private static boolean checkDeclType(PsiElement[] callParams,
                                       boolean isOnTheFly,
                                       PhpType[] callTypes,
                                       String ns,
                                       PhpIndex phpIndex,
                                       HashMap<PsiElement, String> problems,
                                       boolean result,
                                       int from,
                                       Parameter declParameter) {
    // Optional parameters without a declared type are not type-checked here.
    if (!declParameter.isOptional() || !declParameter.getDeclaredType().isEmpty()) {
      final PhpType declType = getParameterType(declParameter);
      final int to = declParameter.isVariadic() ? callParams.length : from + 1;
      for (int i = from; i < to; i++) {
        // Missing arguments and undefined argument types are not checked.
        if (callTypes.length > i && !callTypes[i].isUndefined()) {
          if (!declType.isConvertibleFrom(callTypes[i], phpIndex)) {
            problems.put(callParams[i],
                         isOnTheFly ?
                         PhpBundle.message("inspection.wrong_param_type",
                                                                   callTypes[i].toStringRelativized(ns),
                                                                   declType.toStringRelativized(ns)) :
                         "Parameter '#" + 'r' + "ef' type is not compatible with declaration");
            result = false;
          }
        }
      }
    }
    return result;
  }

  /**
   * Required means neither optional nor variadic, since a variadic parameter may receive no
   * argument at all.
   */
  private static boolean required(Parameter parameter) {
    return !parameter.isOptional() && !parameter.isVariadic();
  }

  /**
   * Feeds each candidate's parameter list to the processor and returns true as soon as one is
   * accepted. Results that are not functions or are invalid are skipped. False means no signature
   * was accepted.
   */
  private static boolean processSignatures(ResolveResult[] results,
                                           Set<VirtualFile> extensionRoots,
                                           Processor<List<Parameter>> processor) {
    for (ResolveResult result : results) {
      final PsiElement element = result.getElement();
      if (!(element instanceof Function) || !result.isValidResult()) {
        continue;
      }
      final Function f = (Function)element;
      final Parameter[] declParams = f.getParameters();
      // signatures with more than 10 parameters are skipped
      if (declParams.length > 10) {
        continue;
      }
      // Runtime-library functions are tried in every shape their optional parameters allow. Other
      // functions are tried only as declared.
      boolean stop = belongToExtensions(element, extensionRoots)
                     ? collectSignatureVariants(declParams, processor)
                     : processor.process(Arrays.asList(declParams));
      if (stop) {
        return true;
      }
    }
    return false;
  }

  private static boolean belongToExtensions(PsiElement element, @NotNull Set<VirtualFile> extensionRoots) {
    return VfsUtilCore.isUnder(element.getContainingFile().getVirtualFile(), extensionRoots);
  }

  /**
   * Each non-required parameter doubles the list: the signature is first copied without the
   * parameter, then the parameter is appended to the original. For (a, b = 1, c = 2) the lists
   * grow from [a] to [a, b] and [a], and then to [a, b, c], [a, c], [a, b] and [a].
   */
  private static boolean collectSignatureVariants(Parameter[] declParams, Processor<List<Parameter>> processor) {
    List<List<Parameter>> sigs = new ArrayList<>();
    sigs.add(new ArrayList<>());
    for (final Parameter declParam : declParams) {
      final int sigsSize = sigs.size();
      for (int i = 0; i < sigsSize; i++) {
        final List<Parameter> sig = sigs.get(i);
        if (!required(declParam)) {
          sigs.add(new ArrayList<>(sig));
        }
        sig.add(declParam);
      }
    }
    // anyMatch stops at the first variant the processor accepts. Variants rejected before that
    // point have already recorded their problems in the warnings list.
    return sigs.stream().anyMatch(processor::process);
  }
}
