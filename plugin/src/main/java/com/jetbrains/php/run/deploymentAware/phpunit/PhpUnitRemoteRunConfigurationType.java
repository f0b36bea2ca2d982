/*
 * Registers the remote PHPUnit run configuration type with its display name, description, icon and
 * id. Its only factory creates unnamed PhpUnitRemoteRunConfiguration instances and is offered only
 * in PhpStorm or when at least one deployment server is configured.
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
import org.jetbrains.annotations.Nullable;

public class PhpUnitRemoteRunConfigurationType implements ConfigurationType {
  /**
   * Templates get an empty name; real names come from suggestedName on the configuration.
   */
  private final ConfigurationFactory myFactory =
    new ConfigurationFactory(this) {
      @Nullable
      @Override
      public RunConfiguration createTemplateConfiguration(Project project) {
        return new PhpUnitRemoteRunConfiguration(project, this, "");
      }

      @Override
      public boolean isApplicable(@NotNull Project project) {
        // Outside PhpStorm the type becomes available only once a deployment server exists,
        // counted via getServers(false).
        return PlatformUtils.isPhpStorm() || !WebServersConfigManager.getInstance().getServers(false).isEmpty();
      }
    };

  public String getDisplayName() {
    return PhpBundle.message("php.unit.remote.run.display.name");
  }

  public String getConfigurationTypeDescription() {
    return PhpBundle.message("php.unit.remote.run.description");
  }

  public Icon getIcon() {
    return PhpIcons.Phpunit_remote;
  }

  @NotNull
  public String getId() {
    // This id is how the platform matches stored configurations to this type, so changing it
    // detaches existing ones.
    return "PhpUnitRemoteRunConfigurationType";
  }

  public ConfigurationFactory[] getConfigurationFactories() {
    return new ConfigurationFactory[]{myFactory};
  }

  /**
   * Returns the instance registered with the platform, found by class.
   */
  @Nullable
  public static PhpUnitRemoteRunConfigurationType getInstance() {
    return ConfigurationTypeUtil.findConfigurationType(PhpUnitRemoteRunConfigurationType.class);
  }
}
