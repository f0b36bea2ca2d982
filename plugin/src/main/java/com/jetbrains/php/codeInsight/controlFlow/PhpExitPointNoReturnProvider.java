/*
 * Decides whether a call never returns by looking up its name in an index of exit-point entries,
 * then checking the call against each entry. The name lookup runs first, so names with no entry
 * return false before any resolve. The call is then resolved to its first Function target, and its
 * arguments are keyed by resolved parameter index. An entry counts only if every argument
 * condition it holds is met and its class, function and namespace names match the target or, for
 * methods, one of its super methods. References that are not FunctionReference instances never
 * match.
 */
package com.jetbrains.php.codeInsight.controlFlow;

import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.FileBasedIndex;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpNoReturnProvider;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpExitPointFunctionData;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpExitPointFunctionIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgumentsIndex;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpExitPointNoReturnProvider implements PhpNoReturnProvider {
  @Override
  public boolean isCustomNoReturn(@NotNull PhpReference functionCall) {
    return isCustomExitPoint(functionCall);
  }

  public static boolean isCustomExitPoint(PhpReference reference) {
    String name = reference.getName();
    if (name == null) {
      return false;
    }

    Collection<PhpExitPointFunctionData> exitPoints = new ArrayList<>();
    // Gathers entries from every file in the project's all-scope; the processor returns true so
    // that processing carries on past each file.
    FileBasedIndex.getInstance().processValues(PhpExitPointFunctionIndex.KEY, name, null,
                                               (virtualFile, value) -> {
                                                 exitPoints.addAll(value);
                                                 return true;
                                               }, GlobalSearchScope.allScope(reference.getProject()));

    if (exitPoints.isEmpty()) return false;

    Function function = getFunction(reference);
    // Both are needed: an unresolved call has no target to compare names with, and only a
    // FunctionReference exposes the arguments that entries test.
    if (function != null && reference instanceof FunctionReference functionRef) {
      Int2ObjectMap<PsiElement> actualParameters = getArgumentsWithResolvedIndices(functionRef);
      // For each entry the argument conditions are checked before the names, and the first entry
      // passing both makes the call an exit point.
      return exitPoints
        .stream()
        .filter(exitPoint -> expectedParametersAreMatchingActual(exitPoint, actualParameters))
        .anyMatch(exitPoint -> matches(function, exitPoint));
    }

    return false;
  }

  @NotNull
  private static Int2ObjectMap<PsiElement> getArgumentsWithResolvedIndices(FunctionReference reference) {
    var arguments = reference.getParameters();
    Int2ObjectMap<PsiElement> res = new Int2ObjectOpenHashMap<>(arguments.length);
    for (var parameter : arguments) {
      // Keys are resolved parameter indices, not source positions; if two arguments resolve to the
      // same index, the later put overwrites the earlier one.
      res.put(PhpWorkaroundUtil.resolveMappedParameterIndex(parameter), parameter);
    }
    return res;
  }

  /**
   * A method also matches when it overrides or implements a method that the entry names, so calls
   * to subclass methods are covered.
   */
  public static boolean matches(@NotNull Function function, @NotNull PhpExitPointFunctionData exitPoint) {
    return matchesFunction(function, exitPoint) ||
           (function instanceof Method && matchingSuperMemberExists((Method)function, exitPoint));
  }

  private static boolean matchingSuperMemberExists(@NotNull Method function, @NotNull PhpExitPointFunctionData exitPoint) {
    Ref<Boolean> res = new Ref<>(Boolean.FALSE);
    // The processor returns false after the first matching super method to stop the walk; the Ref
    // is used because the lambda cannot assign a local.
    PhpClassHierarchyUtils.processSuperMethods(function, (member, subClass, baseClass) -> {
      if (matchesFunction(member, exitPoint)) {
        res.set(Boolean.TRUE);
        return false;
      }
      return true;
    });
    // An identity check is enough because only the Boolean.FALSE and Boolean.TRUE constants are
    // ever stored.
    return res.get() == Boolean.TRUE;
  }

  /**
   * All three names are compared ignoring case; for a plain function the class name is null, so it
   * matches only an entry whose class name is also null.
   */
  public static boolean matchesFunction(@NotNull Function function, @NotNull PhpExitPointFunctionData exitPoint) {
    String namespaceFQN = PhpLangUtil.getParentNamespaceFQN(function.getFQN());
    String name = function.getName();
    String className = getContainingClassName(ObjectUtils.tryCast(function, Method.class));
    return StringUtil.equalsIgnoreCase(className, exitPoint.getClassName()) &&
           StringUtil.equalsIgnoreCase(name, exitPoint.getFunctionName()) &&
           StringUtil.equalsIgnoreCase(namespaceFQN, exitPoint.getNamespaceFQN());
  }

  /**
   * Returns null both for non-methods and for methods with no containing class.
   */
  private static String getContainingClassName(@Nullable Method method) {
    if (method == null) return null;
    PhpClass containingClass = method.getContainingClass();
    if (containingClass == null) return null;
    return containingClass.getName();
  }

  /** Function can match multiple conditions on multiple parameters */
  private static boolean expectedParametersAreMatchingActual(
    PhpExitPointFunctionData point,
    Int2ObjectMap<PsiElement> actualArguments) {

    // Conditions are grouped by argument index: conditions on the same index are alternatives,
    // while every index must be satisfied. With two conditions on index 0 and one on index 1,
    // argument 0 must match either of the first two and argument 1 must match the third. An entry
    // with no conditions always passes.
    Map<Integer, List<PhpExpectedFunctionArgument>> map = StreamEx.of(point.getExpectedFunctionArguments())
      .groupingBy(PhpExpectedFunctionArgument::getArgumentIndex);

    for (Map.Entry<Integer, List<PhpExpectedFunctionArgument>> argumentEntry : map.entrySet()) {
      int index = argumentEntry.getKey();
      var argument = actualArguments.get(index);
      if (argument == null) {
        // if parameter does not exist, then not matching
        return false;
      }
      // One argument may unwrap to several operands, and a match on any single operand is enough
      // for that condition.
      Collection<PsiElement> actualArgumentsUnwrapped = PhpExpectedFunctionArgumentsIndex.unwrapOperands(argument);

      if (!ContainerUtil.exists(argumentEntry.getValue(),
                                expectedArgument -> ContainerUtil.exists(actualArgumentsUnwrapped,
                                                                         actualArgument -> matching(expectedArgument, actualArgument)))) {
        return false;
      }
    }

    return true;
  }

  private static boolean matching(PhpExpectedFunctionArgument expectedArgument, PsiElement argument) {
    // An operand whose parent is a bit expression, such as one side of A | B, can only satisfy a
    // condition marked as a flag.
    var bitExpression = PhpPsiUtil.isOfType(argument.getParent(), PhpElementTypes.BIT_EXPRESSION);
    return (!bitExpression || expectedArgument.isFlag()) && expectedArgument.matches(argument);
  }

  @Nullable
  private static Function getFunction(PhpReference reference) {
    // Only the first resolve result that is a Function is used; any further targets are ignored,
    // and null means the call did not resolve to a function.
    return StreamEx.of(reference.multiResolve(false))
      .map(ResolveResult::getElement)
      .select(Function.class)
      .findFirst()
      .orElse(null);
  }
}
