// Stand-in for the IDE platform's ParameterizedCachedValueProvider: computes a cached value from a parameter.
package com.intellij.psi.util;

import java.util.function.Function;

public interface ParameterizedCachedValueProvider<T, P> extends Function<P, CachedValueProvider.Result<T>> {
  CachedValueProvider.Result<T> compute(P param);

  @Override
  default CachedValueProvider.Result<T> apply(P param) {
    return compute(param);
  }
}
