// Stand-in for the IDE platform's Usage: one found usage in a usage view.
package com.intellij.usages;

import org.jetbrains.annotations.NotNull;

public interface Usage {
  @NotNull UsagePresentation getPresentation();

  default boolean isValid() {
    return true;
  }
}
