/*
 * Contract for the working directory of a PHP run configuration: it may read as null, but it is
 * always set with a non-null value.
 */
package com.jetbrains.php.run;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PhpRunConfigurationSettings {
  @Nullable
  String getWorkingDirectory();

  void setWorkingDirectory(@NotNull String workingDirectory);
}
