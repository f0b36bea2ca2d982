package com.jetbrains.php.lang.inspections;

import com.jetbrains.php.lang.psi.elements.Method;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * What the test frameworks' invalid-mocking rules share: a rule names the methods a mock cannot set up.
 */
public abstract class PhpInvalidMockingEntityInspectionBase {
  /** A rule: the methods it matches cannot be mocked, for the reason its message gives. */
  public static class PhpMockProblemDescriptor {
    private final String myMessage;
    private final Predicate<Method> myMethodPredicate;

    public PhpMockProblemDescriptor(@NotNull String message, @NotNull Predicate<Method> methodPredicate) {
      myMessage = message;
      myMethodPredicate = methodPredicate;
    }

    public @NotNull String getMessage() {
      return myMessage;
    }

    public @NotNull Predicate<Method> getMethodPredicate() {
      return myMethodPredicate;
    }
  }
}
