// Stand-in for the IDE platform's NavigationTarget: something "go to" can go to.
package com.intellij.platform.backend.navigation;

import com.intellij.model.Pointer;
import com.intellij.platform.backend.presentation.TargetPresentation;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface NavigationTarget {
  @NotNull Pointer<? extends NavigationTarget> createPointer();

  @NotNull TargetPresentation computePresentation();

  @Nullable NavigationRequest navigationRequest();
}
