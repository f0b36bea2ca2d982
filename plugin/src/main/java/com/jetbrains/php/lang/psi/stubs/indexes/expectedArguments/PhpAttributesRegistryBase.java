package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import one.util.streamex.StreamEx;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/**
 * Values that attributes (or other declarations) attach to functions, their parameters and
 * fields: what a function returns, what a parameter or field holds. A subclass says where the
 * values of one declaration come from; this base finds the declarations behind an element.
 */
public abstract class PhpAttributesRegistryBase<T> {
  protected abstract @NotNull List<T> getParameterValuesInner(@NotNull Function function, int parameterNumber);

  protected abstract @NotNull List<T> getValuesInner(Function function);

  protected abstract @NotNull List<T> getValues(Field field);

  /**
   * The declarations a reference stands for.
   */
  protected Stream<? extends PsiElement> resolve(PhpReference node) {
    return StreamEx.of(node.resolveGlobal(false));
  }

  /**
   * The values of the function, or where it has none, of the first method it overrides that has
   * some.
   */
  protected <F> List<F> getFromFunctionHierarchyAware(Function base, java.util.function.Function<Function, List<F>> f) {
    List<F> own = f.apply(base);
    if (!own.isEmpty() || !(base instanceof Method)) return own;
    List<F> result = new ArrayList<>();
    PhpClassHierarchyUtils.processSuperMethods((Method)base, (method, subClass, baseClass) -> {
      result.addAll(f.apply(method));
      return result.isEmpty();
    });
    return result;
  }

  public @NotNull List<T> getValues(@NotNull Function function) {
    return getFromFunctionHierarchyAware(function, this::getValuesInner);
  }

  public @NotNull List<T> getParameterValues(@NotNull Function function, int parameterNumber) {
    return getFromFunctionHierarchyAware(function, f -> parameterNumber < f.getParameters().length
                                                         ? getParameterValuesInner(f, parameterNumber)
                                                         : Collections.emptyList());
  }

  /**
   * The values of what the element stands for: a call gives the function's values, a field or a
   * parameter (or a reference to one) its own. With resolveReferences false only declarations
   * themselves are asked.
   */
  public @NotNull List<T> getValues(@Nullable PsiElement element, boolean resolveReferences) {
    if (element == null) return Collections.emptyList();
    if (element instanceof PhpReference && resolveReferences) {
      List<T> result = new ArrayList<>();
      resolve((PhpReference)element).forEach(target -> result.addAll(getValues(target, false)));
      return result;
    }
    if (element instanceof PhpReference) {
      return resolve((PhpReference)element).filter(target -> !(target instanceof PhpReference)).findFirst()
        .map(target -> getValues(target, false)).orElse(Collections.emptyList());
    }
    if (element instanceof Field) return getValues((Field)element);
    if (element instanceof Parameter) {
      Function function = element.getParent() != null && element.getParent().getParent() instanceof Function
                          ? (Function)element.getParent().getParent() : null;
      if (function == null) return Collections.emptyList();
      int index = List.of(function.getParameters()).indexOf(element);
      return index < 0 ? Collections.emptyList() : getParameterValues(function, index);
    }
    if (element instanceof Function) return getValues((Function)element);
    return Collections.emptyList();
  }
}
