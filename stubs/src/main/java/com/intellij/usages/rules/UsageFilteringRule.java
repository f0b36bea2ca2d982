// Stand-in for the IDE platform's UsageFilteringRule: decides which found usages the usage view shows.
package com.intellij.usages.rules;

import com.intellij.usages.Usage;
import com.intellij.usages.UsageTarget;
import org.jetbrains.annotations.NotNull;

public interface UsageFilteringRule {
  boolean isVisible(@NotNull Usage usage, UsageTarget @NotNull [] targets);
}
