// Stand-in for the IDE platform's StandardPatterns: general pattern combinators.
package com.intellij.patterns;

import com.intellij.util.ProcessingContext;

public class StandardPatterns {
  /** Matches what the given pattern does not. */
  public static <T> ElementPattern<T> not(ElementPattern<T> pattern) {
    return new ElementPattern<T>() {
      @Override
      public boolean accepts(Object o) {
        return !pattern.accepts(o);
      }

      @Override
      public boolean accepts(Object o, ProcessingContext context) {
        return !pattern.accepts(o, context);
      }
    };
  }
}
