// Stand-in for the IDE platform's LookupElement: one item of a completion list.
package com.intellij.codeInsight.lookup;

import org.jetbrains.annotations.NotNull;

public abstract class LookupElement {
  public abstract @NotNull String getLookupString();

  @Override
  public String toString() {
    return getLookupString();
  }
}
