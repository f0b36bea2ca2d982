// Stand-in for the IDE platform's find-usages Usage: one found usage.
package com.intellij.find.usages.api;

public interface Usage {
  /** Whether the usage is a declaration of the target. */
  default boolean getDeclaration() {
    return false;
  }
}
