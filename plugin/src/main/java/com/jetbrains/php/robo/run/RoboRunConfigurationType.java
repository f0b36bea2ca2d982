/*
 * Registers the Robo run configuration type with one factory, whose template configurations are
 * RoboRunConfigurations. getInstance looks up the registered instance.
 */
package com.jetbrains.php.robo.run;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationTypeBase;
import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpIcons;

import org.jetbrains.annotations.NotNull;

/**
 * The Robo run configuration type; its one factory makes the configurations.
 */
public class RoboRunConfigurationType extends ConfigurationTypeBase {
  public RoboRunConfigurationType() {
    // The id string identifies the type, so changing it changes which stored configurations belong
    // to it.
    super("RoboRunConfigurationType", "Robo", "Robo task", PhpIcons.PHP_LOCAL);
    addFactory(new ConfigurationFactory(this) {
      @Override
      public @NotNull String getId() {
        return "Robo";
      }

      @Override
      public @NotNull RunConfiguration createTemplateConfiguration(@NotNull Project project) {
        // New Robo configurations are copied from this template; it is named "Robo" until
        // setUpConfiguration renames a copy.
        return new RoboRunConfiguration(project, this, "Robo");
      }
    });
  }

  public static RoboRunConfigurationType getInstance() {
    // Returns the instance the platform registered rather than a new one, so the producer gets
    // that instance's factory.
    return ConfigurationTypeUtil.findConfigurationType(RoboRunConfigurationType.class);
  }
}
