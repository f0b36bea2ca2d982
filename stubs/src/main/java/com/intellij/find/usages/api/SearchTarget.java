// Stand-in for the IDE platform's SearchTarget: something whose usages can be searched for.
package com.intellij.find.usages.api;

import com.intellij.model.Pointer;
import com.intellij.platform.backend.presentation.TargetPresentation;
import org.jetbrains.annotations.NotNull;

public interface SearchTarget {
  @NotNull Pointer<? extends SearchTarget> createPointer();

  @NotNull TargetPresentation presentation();

  @NotNull UsageHandler getUsageHandler();
}
