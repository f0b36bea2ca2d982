// Stand-in for the IDE platform's NavigatableSymbol: a symbol that knows where "go to" leads.
package com.intellij.navigation;

import com.intellij.model.Symbol;
import com.intellij.openapi.project.Project;
import com.intellij.platform.backend.navigation.NavigationTarget;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public interface NavigatableSymbol extends Symbol {
  @NotNull Collection<? extends NavigationTarget> getNavigationTargets(@NotNull Project project);
}
