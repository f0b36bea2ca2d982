package com.jetbrains.php.config;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ex.ConfigurableFilter;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * Filter of the children shown under the project's PHP settings page: the given filter decides.
 */
public class PhpProjectConfigurableFilter implements ConfigurableFilter {
  private final Project myProject;
  private final ConfigurableFilter myDelegate;

  public PhpProjectConfigurableFilter(@NotNull Project project, @NotNull ConfigurableFilter delegate) {
    myProject = project;
    myDelegate = delegate;
  }

  @Override
  public boolean isIncluded(Configurable each) {
    return myDelegate.isIncluded(each);
  }
}
