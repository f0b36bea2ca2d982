package com.jetbrains.php.run;

import org.jetbrains.annotations.NotNull;

/**
 * A run profile that stands for a PHP run configuration: the configuration itself, or a profile made from one
 * (such as a rerun of the failed tests) with settings of its own.
 */
public interface PhpRunConfigurationHolder<S> {
  @NotNull
  PhpRunConfiguration<S> getRunConfiguration();

  /**
   * The settings this profile runs with.
   */
  @NotNull
  S getSettings();
}
