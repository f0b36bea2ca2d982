package com.jetbrains.php.config.interpreters;

import org.jetbrains.annotations.Nullable;

/**
 * Settings (of a test framework or quality tool) that run through one chosen interpreter, named by
 * its id; the id is rewritten when interpreters get new ids.
 */
public interface PhpSdkDependentConfiguration {
  @Nullable
  String getInterpreterId();

  void setInterpreterId(@Nullable String interpreterId);
}
