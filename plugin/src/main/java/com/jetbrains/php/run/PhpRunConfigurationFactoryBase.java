/*
 * Base for run configuration factories whose isApplicable offers the type in PhpStorm always, and
 * in other IDEs only when the project configuration names a PHP interpreter; only the presence of
 * the name is checked, the interpreter itself is not looked up.
 */
package com.jetbrains.php.run;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.openapi.project.Project;
import com.intellij.util.PlatformUtils;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;

import org.jetbrains.annotations.NotNull;

public abstract class PhpRunConfigurationFactoryBase extends ConfigurationFactory {

  protected PhpRunConfigurationFactoryBase(ConfigurationType type) {
    super(type);
  }

  @Override
  public boolean isApplicable(@NotNull Project project) {
    return PlatformUtils.isPhpStorm() || PhpProjectConfigurationFacade.getInstance(project).getProjectConfiguration().getInterpreterName() != null;
  }
}
