// Stand-in for the IDE platform's UsageSearcher: finds the usages of targets it knows.
package com.intellij.find.usages.api;

import com.intellij.util.Query;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface UsageSearcher {
  @Nullable Query<? extends Usage> collectSearchRequest(@NotNull UsageSearchParameters parameters);
}
