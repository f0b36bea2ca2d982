package com.jetbrains.php.lang.psi.stubs.indexes;

import com.jetbrains.php.lang.psi.elements.Field;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/**
 * The default value of a field or class constant, as a matcher (see {@link PhpParametersDefaultValueMatchersIndex}).
 */
public final class PhpFieldsDefaultValueMatcherIndex {
  private PhpFieldsDefaultValueMatcherIndex() {
  }

  public static @NotNull Collection<PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher> getDefaultValueMatcher(@NotNull Field field) {
    return PhpParametersDefaultValueMatchersIndex.matchersOf(field.getDefaultValue());
  }
}
