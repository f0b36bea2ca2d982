// Stand-in for the IDE platform's UsageGroup: a node that groups usages in a usage view.
package com.intellij.usages;

import org.jetbrains.annotations.NotNull;

public interface UsageGroup {
  @NotNull String getPresentableGroupText();
}
