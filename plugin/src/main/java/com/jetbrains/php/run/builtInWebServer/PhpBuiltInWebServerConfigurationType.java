/*
 * Registers the built-in web server run configuration type with the IDE by supplying its id,
 * display name, description, icon and one factory. The factory's template configurations are built
 * with an empty name.
 */
package com.jetbrains.php.run.builtInWebServer;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class PhpBuiltInWebServerConfigurationType implements ConfigurationType {
  public static final String DISPLAY_NAME = PhpBundle.message("PhpBuiltInWebServerConfigurationType.display.name");
  public static final String DESCRIPTION = PhpBundle.message("PhpBuiltInWebServerConfigurationType.description");

  /**
   * This single factory instance is shared by every call to getConfigurationFactories and creates
   * the template configurations.
   */
  private final ConfigurationFactory myFactory = new ConfigurationFactory(this) {
    public RunConfiguration createTemplateConfiguration(Project project) {
      return new PhpBuiltInWebServerConfiguration(project, this, "");
    }
  };

  public String getDisplayName() {
    return DISPLAY_NAME;
  }

  public String getConfigurationTypeDescription() {
    return DESCRIPTION;
  }

  public Icon getIcon() {
    return PhpIcons.PHP_REMOTE;
  }

  @NotNull
  public String getId() {
    // Fixed id string for this type, kept separate from the localized display name.
    return "PhpBuiltInWebServerConfigurationType";
  }

  public ConfigurationFactory[] getConfigurationFactories() {
    return new ConfigurationFactory[] {myFactory};
  }
}
