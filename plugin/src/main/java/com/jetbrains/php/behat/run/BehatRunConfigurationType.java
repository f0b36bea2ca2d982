/*
 * Declares the Behat run configuration type under a fixed ID and display name with a lazily loaded
 * icon; its template configuration is a BehatRunConfiguration that carries the same display name.
 */
package com.jetbrains.php.behat.run;

import com.intellij.execution.configurations.ConfigurationTypeUtil;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.SimpleConfigurationType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NotNullLazyValue;
import com.jetbrains.php.behat.BehatBundle;

import icons.BehatIcons;

import org.jetbrains.annotations.NotNull;

/**
 * The Behat run configuration type; it is its own (only) factory, so producers hand it out as the
 * configuration factory.
 */
public final class BehatRunConfigurationType extends SimpleConfigurationType {
  /**
   * Fixed identifier under which the platform registers and looks up this type.
   */
  private static final String ID = "PhpBehatConfigurationType";

  public BehatRunConfigurationType() {
    super(ID, BehatBundle.message("php.behat.run.display.name"), null, NotNullLazyValue.createValue(() -> BehatIcons.Behat));
  }

  @NotNull
  public static BehatRunConfigurationType getInstance() {
    // Returns the instance the platform registered rather than a new one.
    return ConfigurationTypeUtil.findConfigurationType(BehatRunConfigurationType.class);
  }

  @NotNull
  @Override
  public RunConfiguration createTemplateConfiguration(@NotNull Project project) {
    return new BehatRunConfiguration(project, this, BehatBundle.message("php.behat.run.display.name"));
  }
}
