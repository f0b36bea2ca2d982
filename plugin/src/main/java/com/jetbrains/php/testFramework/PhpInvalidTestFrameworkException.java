package com.jetbrains.php.testFramework;

import org.jetbrains.annotations.NotNull;

/** A test framework is asked for that is not registered, or its settings form can't be made. */
public class PhpInvalidTestFrameworkException extends RuntimeException {
  public PhpInvalidTestFrameworkException(@NotNull String message) {
    super(message);
  }
}
