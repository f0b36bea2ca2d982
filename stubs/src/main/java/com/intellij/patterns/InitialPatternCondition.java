// Stand-in for the IDE platform's InitialPatternCondition: the first test of a pattern, by default "is an instance of".
package com.intellij.patterns;

import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class InitialPatternCondition<T> {
  private final Class<T> myAcceptedClass;

  protected InitialPatternCondition(@NotNull Class<T> aAcceptedClass) {
    myAcceptedClass = aAcceptedClass;
  }

  public @NotNull Class<T> getAcceptedClass() {
    return myAcceptedClass;
  }

  public boolean accepts(@Nullable Object o, ProcessingContext context) {
    return myAcceptedClass.isInstance(o);
  }
}
