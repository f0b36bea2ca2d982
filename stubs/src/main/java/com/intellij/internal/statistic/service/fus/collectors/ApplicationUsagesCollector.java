// Stand-in for the IDE platform's ApplicationUsagesCollector: reports usage metrics of the whole IDE
// (here nothing is collected or sent).
package com.intellij.internal.statistic.service.fus.collectors;

import com.intellij.internal.statistic.beans.UsageDescriptor;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.Set;

public abstract class ApplicationUsagesCollector {
  public @NotNull Set<UsageDescriptor> getUsages() {
    return Collections.emptySet();
  }

  public @NotNull String getGroupId() {
    return getClass().getName();
  }
}
