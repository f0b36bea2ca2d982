/*
 * Registers a run configuration type for running PHPUnit tests on a deployment server. It has one
 * factory that builds PhpUnitRemoteRunConfiguration instances, and that factory is offered in
 * PhpStorm or wherever web servers are configured.
 */
package com.jetbrains.php.run.deploymentAware.phpunit;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import com.intellij.util.PlatformUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;

import icons.PhpIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class PhpUnitRemoteRunConfigurationType implements ConfigurationType {

  /**
   * Sole factory, returned by every call to getConfigurationFactories; template configurations
   * start with an empty name.
   */
  private final ConfigurationFactory myFactory = new ConfigurationFactory(this) {
    public RunConfiguration createTemplateConfiguration(Project project) {
      return new PhpUnitRemoteRunConfiguration(project, this, "");
    }

    @Override
    public boolean isApplicable(@NotNull Project project) {
      // Offered in PhpStorm regardless of setup; elsewhere only once at least one deployment
      // server exists.
      return PlatformUtils.isPhpStorm() || !WebServersConfigManager.getInstance().getServers(false).isEmpty();
    }
  };

  @Override
  public String getDisplayName() {
    return PhpBundle.message("php.unit.remote.run.display.name");
  }

  @Override
  public String getConfigurationTypeDescription() {
    return PhpBundle.message("php.unit.remote.run.description");
  }

  @Override
  public Icon getIcon() {
    return PhpIcons.Phpunit_remote;
  }

  @NotNull
  @Override
  public String getId() {
    // The id is the class's simple name, so renaming the class changes the id.
    return PhpUnitRemoteRunConfigurationType.class.getSimpleName();
  }

  @Override
  public ConfigurationFactory[] getConfigurationFactories() {
    return new ConfigurationFactory[]{myFactory};
  }


  /**
   * Looks up the registered instance rather than constructing a new one.
   */
  public static PhpUnitRemoteRunConfigurationType getInstance() {
    return ConfigurationTypeUtil.findConfigurationType(PhpUnitRemoteRunConfigurationType.class);
  }
}
