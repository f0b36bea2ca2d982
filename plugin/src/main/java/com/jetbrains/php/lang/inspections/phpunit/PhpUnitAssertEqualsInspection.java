/*
 * Configures the base inspection for assertEquals and assertNotEquals by naming their specialised
 * alternatives and the optional parameters to inspect.
 */
package com.jetbrains.php.lang.inspections.phpunit;

import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.inspections.phpunit.quickfix.AssertParameter;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class PhpUnitAssertEqualsInspection extends PhpUnitAssertInspectionBase {

  @Override
  protected boolean isSupportedAssertType(@NotNull AssertType assertType) {
    return AssertType.EQUALS_TYPES.contains(assertType);
  }

  @Override
  protected Set<String> getSpecializedAssertMethodNames() {
    return SPECIALIZED_ASSERT_EQUALS_METHOD_NAMES;
  }

  private static final Set<String> SPECIALIZED_ASSERT_EQUALS_METHOD_NAMES = ContainerUtil.set(
    "assertEqualsWithDelta",
    "assertNotEqualsWithDelta",
    "assertEqualsCanonicalizing",
    "assertNotEqualsCanonicalizing",
    "assertEqualsIgnoringCase",
    "assertNotEqualsIgnoringCase"
  );

  @Override
  @NotNull
  protected Stream<AssertParameter> possibleNonDefaultParameters() {
    // Every AssertParameter value is a candidate here, whereas the contains inspection considers
    // only the ignore-case flag.
    return Arrays.stream(AssertParameter.values());
  }
}
