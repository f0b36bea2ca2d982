package com.jetbrains.php.run;

import com.jetbrains.php.config.interpreters.PhpInterpreter;

import org.jetbrains.annotations.Nullable;

/**
 * A run configuration that tells which PHP interpreter it runs with.
 */
public interface RunConfigurationInterpreterProvider {
  @Nullable
  PhpInterpreter getInterpreter();
}
