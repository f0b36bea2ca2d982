package com.jetbrains.php.refactoring;

import com.jetbrains.php.lang.psi.elements.Parameter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A parameter as a refactoring is to write it (name, type, by-reference and variadic marks,
 * default value) before it exists in code; validated, then generated into a function signature.
 */
public interface PhpParameterTemplate {
  @NotNull CharSequence getName();

  @Nullable CharSequence getTypeText();

  /** The default value written after "=", if any. */
  @Nullable CharSequence getInitializer();

  boolean isPassByRef();

  /** False unless the parameter collects the rest of the arguments (extracted-method parameters never do). */
  default boolean isVariadic() {
    return false;
  }

  /** The parameter as text, as the user sees it while editing. */
  String getParameterPreviewText();

  /** The value callers pass for the parameter where it is added, if any. */
  @Nullable String getDefaultValue();

  /** Whether the parameter must get a default value (it follows parameters that have one). */
  boolean shouldBeInitialized();

  /** Takes over what the user wrote, once it is parsed into a parameter. */
  void updateParameter(Parameter newParameter);
}
