package com.jetbrains.php.lang.inspections.phpunit.quickfix;

import org.jetbrains.annotations.NotNull;

/**
 * Optional flags of the PhpUnit equality asserts, in the order they follow $expected, $actual and
 * $message; the inspections take the argument position from the ordinal. The suffix names the
 * specialized assert method that replaces the flag.
 */
public enum AssertParameter {
  DELTA("delta", "WithDelta"),
  MAX_DEPTH("maxDepth", ""),
  CANONICALIZE("canonicalize", "Canonicalizing"),
  IGNORE_CASE("ignoreCase", "IgnoringCase");

  private final String myParameterName;
  private final String myMethodNameSuffix;

  AssertParameter(@NotNull String parameterName, @NotNull String methodNameSuffix) {
    myParameterName = parameterName;
    myMethodNameSuffix = methodNameSuffix;
  }

  public @NotNull String getParameterName() {
    return myParameterName;
  }

  public @NotNull String getMethodNameSuffix() {
    return myMethodNameSuffix;
  }
}
