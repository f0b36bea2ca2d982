// Stand-in for the IDE platform's ExtensionNotApplicableException: thrown by an extension's constructor when it does not apply in this run.
package com.intellij.openapi.extensions;

import org.jetbrains.annotations.NotNull;

public final class ExtensionNotApplicableException extends RuntimeException {
  private ExtensionNotApplicableException() {
    super(null, null, false, false);
  }

  public static @NotNull ExtensionNotApplicableException create() {
    return new ExtensionNotApplicableException();
  }
}
