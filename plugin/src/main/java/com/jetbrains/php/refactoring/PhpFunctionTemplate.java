/*
 * Describes a function for the generator: its name, ordered parameters, optional visibility,
 * static flag, body text and return type, where an empty return type means none.
 */
package com.jetbrains.php.refactoring;

import com.jetbrains.php.lang.psi.elements.PhpModifier;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PhpFunctionTemplate<T extends PhpParameterTemplate> {
  @NotNull
  String getName();

  @NotNull
  List<T> getParameters();

  @Nullable
  PhpModifier.Access getVisibility();

  /**
   * When true, the generator writes "static " after any visibility.
   */
  boolean isDeclareStatic();

  /** Whether a comma follows the last parameter. */
  default boolean useTrailingCommaInParametersList() {
    return false;
  }

  @NotNull
  String getFunctionBody();

  @NotNull
  String getReturnType();
}
