/*
 * Holds one candidate parameter for the extracted method: its name, whether it is passed by
 * reference, and a switch for including it.
 */
package com.jetbrains.php.refactoring.extractMethod;

import org.jetbrains.annotations.NotNull;

public class PhpExtractMethodParameterInfo {

  @NotNull
  private final String myName;
  private final boolean myPassByRef;
  /**
   * Every parameter starts enabled, and only setEnabled changes it; the name and the by-reference
   * flag are fixed at construction.
   */
  private boolean myEnabled = true;

  PhpExtractMethodParameterInfo(@NotNull String name, boolean isPassByRef) {
    this.myName = name;
    this.myPassByRef = isPassByRef;
  }

  public String getName() {
    return myName;
  }

  public boolean isEnabled() {
    return myEnabled;
  }

  public void setEnabled(boolean enabled) {
    this.myEnabled = enabled;
  }

  public boolean isPassByRef() {
    return myPassByRef;
  }
}
