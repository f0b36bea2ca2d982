/*
 * A pattern type over Blade injectable text. Its self-typed parameter lets pattern methods return
 * the concrete pattern class, and Capture fixes that parameter to itself so callers can build
 * patterns without naming the self type.
 */
package com.jetbrains.php.blade.injection;

import com.intellij.patterns.InitialPatternCondition;
import com.intellij.patterns.ObjectPattern;
import com.jetbrains.php.blade.psi.BladeInjectableText;

import org.jetbrains.annotations.NotNull;

/**
 * Patterns over Blade text that users may inject into (see BladePatterns).
 */
public class BladeElementPattern<T extends BladeInjectableText, Self extends BladeElementPattern<T, Self>> extends ObjectPattern<T, Self> {
  protected BladeElementPattern(@NotNull InitialPatternCondition<T> condition) {
    super(condition);
  }

  public static class Capture<T extends BladeInjectableText> extends BladeElementPattern<T, Capture<T>> {
    public Capture(@NotNull InitialPatternCondition<T> condition) {
      super(condition);
    }
  }
}
