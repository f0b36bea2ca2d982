// Stand-in for the IDE platform's ObjectPattern: a pattern built on an initial condition.
package com.intellij.patterns;

import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ObjectPattern<T, Self extends ObjectPattern<T, Self>> implements ElementPattern<T> {
  private final InitialPatternCondition<T> myInitialCondition;

  protected ObjectPattern(@NotNull InitialPatternCondition<T> initialCondition) {
    myInitialCondition = initialCondition;
  }

  @Override
  public boolean accepts(@Nullable Object o) {
    return accepts(o, new ProcessingContext());
  }

  @Override
  public boolean accepts(@Nullable Object o, ProcessingContext context) {
    // Tests only the initial condition; the platform's ObjectPattern also tests each condition
    // added to the pattern with with().
    return myInitialCondition.accepts(o, context);
  }
}
