package com.jetbrains.php.config;

import org.jetbrains.annotations.Nullable;

/** Settings that name the PHP interpreter they run with. */
public interface PhpInterpreterBasedConfig {
  @Nullable String getInterpreterName();

  void setInterpreterName(String interpreterName);
}
