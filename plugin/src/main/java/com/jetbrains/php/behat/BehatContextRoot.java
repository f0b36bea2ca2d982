package com.jetbrains.php.behat;

import org.jetbrains.annotations.NotNull;

/**
 * The types a Behat context class derives from, newest first: Behat 3's Context interface, then
 * Behat 2's BehatContext base class.
 */
public enum BehatContextRoot {
  CONTEXT_INTERFACE("\\Behat\\Behat\\Context\\Context", true),
  CONTEXT_CLASS("\\Behat\\Behat\\Context\\BehatContext", false);

  private final String myFqn;
  private final boolean myInterface;

  BehatContextRoot(@NotNull String fqn, boolean isInterface) {
    myFqn = fqn;
    myInterface = isInterface;
  }

  @NotNull
  public String getFqn() {
    return myFqn;
  }

  public boolean isInterface() {
    return myInterface;
  }
}
