// Stand-in for the IDE platform's StandardPatterns: factory of string patterns and of and/or/not over patterns.
package com.intellij.patterns;

import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StandardPatterns {
  public static @NotNull StringPattern string() {
    return new StringPattern();
  }

  public static <T> @NotNull ElementPattern<T> not(@NotNull ElementPattern<T> pattern) {
    return of((o, c) -> !pattern.accepts(o, c));
  }

  @SafeVarargs
  public static <T> @NotNull ElementPattern<T> or(@NotNull ElementPattern<? extends T>... patterns) {
    return of((o, c) -> {
      for (ElementPattern<? extends T> p : patterns) {
        if (p.accepts(o, c)) return true;
      }
      return false;
    });
  }

  public static <T> @NotNull ElementPattern<T> alwaysFalse() {
    return of((o, c) -> false);
  }

  private interface Test {
    boolean test(Object o, ProcessingContext context);
  }

  private static <T> ElementPattern<T> of(Test test) {
    return new ElementPattern<>() {
      @Override
      public boolean accepts(@Nullable Object o) {
        return test.test(o, new ProcessingContext());
      }

      @Override
      public boolean accepts(@Nullable Object o, ProcessingContext context) {
        return test.test(o, context);
      }
    };
  }
}
