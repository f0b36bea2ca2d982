package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import org.jetbrains.annotations.NotNull;

import java.util.Map;

/**
 * Types the parameter of a closure passed as the callback of an array function (array_map, array_filter,
 * array_walk, usort, uasort) as an element of the array the function processes.
 */
public final class PhpArrayFunctionsProcessorParameterTypeProvider {
  /** The key of the types this provider gives. */
  public static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey('\u1897');

  /** Function name to {index of the callback argument, index of the array argument}. */
  private static final Map<String, int[]> ARGUMENTS = Map.of("array_map", new int[]{0, 1},
                                                             "array_filter", new int[]{1, 0},
                                                             "array_walk", new int[]{1, 0},
                                                             "usort", new int[]{1, 0},
                                                             "uasort", new int[]{1, 0});

  private PhpArrayFunctionsProcessorParameterTypeProvider() {
  }

  public static @NotNull PhpType createLocalType(@NotNull Parameter parameter) {
    Function closure = PhpPsiUtil.getParentOfClass(parameter, Function.class);
    if (closure == null || !closure.isClosure()) return PhpType.EMPTY;
    // The callback parameter that takes an element: the first one, or both of a sort comparator.
    int parameterIndex = ArrayUtil.indexOf(closure.getParameters(), parameter);
    PsiElement argument = closure.getParent() instanceof ParameterList ? closure : closure.getParent();
    if (!(argument != null && argument.getParent() instanceof ParameterList &&
          argument.getParent().getParent() instanceof FunctionReference)) {
      return PhpType.EMPTY;
    }
    FunctionReference call = (FunctionReference)argument.getParent().getParent();
    int[] indexes = call.getName() != null ? ARGUMENTS.get(call.getName().toLowerCase()) : null;
    PsiElement[] arguments = call.getParameters();
    boolean comparator = indexes != null && indexes[0] == 1 && call.getName().toLowerCase().endsWith("sort");
    if (indexes == null || parameterIndex < 0 || parameterIndex > (comparator ? 1 : 0) ||
        arguments.length <= Math.max(indexes[0], indexes[1]) || arguments[indexes[0]] != argument ||
        !(arguments[indexes[1]] instanceof PhpTypedElement)) {
      return PhpType.EMPTY;
    }
    return ((PhpTypedElement)arguments[indexes[1]]).getType().elementType();
  }
}
