package com.jetbrains.php.config.interpreters;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A named action on the interpreter's configuration file (open it, show how to fix a missing one),
 * offered as a link beside the configuration file information.
 */
public abstract class PhpConfigurationFileAction {
  @NotNull private final String myName;

  protected PhpConfigurationFileAction(@NotNull String name) {
    myName = name;
  }

  @NotNull
  public String getName() {
    return myName;
  }

  /**
   * @param path the configuration file's path, or null when the interpreter reports none
   */
  public abstract void run(@Nullable String path);
}
