// Stand-in for the IDE platform's UsageHandler: what a usage search of a target is called.
package com.intellij.find.usages.api;

import org.jetbrains.annotations.NotNull;

public interface UsageHandler {
  @NotNull String getSearchString(@NotNull UsageOptions options);
}
