package com.jetbrains.php.lang.psi.stubs.indexes;

import com.jetbrains.php.lang.psi.elements.Constant;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/**
 * The value of a file constant (define() or const), as a matcher (see {@link PhpParametersDefaultValueMatchersIndex}).
 */
public final class PhpFileConstantsDefaultValueMatcherIndex {
  private PhpFileConstantsDefaultValueMatcherIndex() {
  }

  public static @NotNull Collection<PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher> getDefaultValueMatchers(@NotNull Constant constant) {
    return PhpParametersDefaultValueMatchersIndex.matchersOf(constant.getValue());
  }
}
