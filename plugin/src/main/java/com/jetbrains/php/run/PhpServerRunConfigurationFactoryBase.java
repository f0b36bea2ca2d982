/*
 * Base for factories of server-based run configurations: it keeps a display name passed in by the
 * subclass and offers the type in PhpStorm always, and elsewhere only when the project has at
 * least one server defined.
 */
package com.jetbrains.php.run;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.openapi.project.Project;
import com.intellij.util.PlatformUtils;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public abstract class PhpServerRunConfigurationFactoryBase extends ConfigurationFactory {

  private final String myName;

  protected PhpServerRunConfigurationFactoryBase(@NotNull String name, @NotNull ConfigurationType type) {
    super(type);
    myName = name;
  }

  @Nls
  public String getName() {
    return myName;
  }

  @Override
  public boolean isApplicable(@NotNull Project project) {
    // Outside PhpStorm, an empty server list makes the factory not applicable even if a PHP
    // interpreter is configured.
    return PlatformUtils.isPhpStorm() || !PhpProjectConfigurationFacade.getInstance(project).getServers().isEmpty();
  }
}
