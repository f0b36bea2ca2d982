/*
 * Declares the PHP web page run configuration type, with its id, names, icon and one factory that
 * makes PhpWebAppRunConfiguration objects.
 */
package com.jetbrains.php.run.webApp;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.run.PhpServerRunConfigurationFactoryBase;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * The PHP web page run configuration type: a start URL on a configured PHP server, opened in a browser.
 */
public class PhpWebAppRunConfigurationType implements ConfigurationType {
  /**
   * Created while this object is constructed and calls getDisplayName then, which works because
   * that method only returns a constant.
   */
  private final ConfigurationFactory myFactory = new PhpServerRunConfigurationFactoryBase(getDisplayName(), this) {
    @Override
    public RunConfiguration createTemplateConfiguration(Project project) {
      // Template configurations start with an empty name.
      return new PhpWebAppRunConfiguration(project, this, "");
    }
  };

  @NotNull
  public String getId() {
    return "PhpWebAppRunConfigurationType";
  }

  @Override
  public String getDisplayName() {
    return "PHP Web Page";
  }

  @Override
  public String getConfigurationTypeDescription() {
    return "PHP web page";
  }

  @Override
  public Icon getIcon() {
    return PhpIcons.PHP_REMOTE;
  }

  @Override
  public ConfigurationFactory[] getConfigurationFactories() {
    // A fresh array on each call holding the single factory, so changing it leaves the stored
    // factory untouched.
    return new ConfigurationFactory[]{myFactory};
  }
}
