// Stand-in for the IDE platform's FunctionUtil: ready-made and composed functions.
package com.intellij.util;

public final class FunctionUtil {
  private FunctionUtil() {
  }

  /** f first, then g. */
  public static <A, B, C> NotNullFunction<A, C> composition(NotNullFunction<A, B> f, NotNullFunction<B, C> g) {
    return a -> g.fun(f.fun(a));
  }
}
