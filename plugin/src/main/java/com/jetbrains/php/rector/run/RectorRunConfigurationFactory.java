/*
 * Creates Rector run configurations for their configuration type: templates named "Rector" whose
 * state class is RectorRunConfigurationOptions, under a fixed factory id.
 */
package com.jetbrains.php.rector.run;

import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.openapi.components.BaseState;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RectorRunConfigurationFactory extends ConfigurationFactory {
  protected RectorRunConfigurationFactory(@NotNull ConfigurationType type) {
    super(type);
  }

  @Override
  public @NotNull String getId() {
    return "RectorRunConfigurationType";
  }

  @Override
  public @NotNull RectorRunConfiguration createTemplateConfiguration(@NotNull Project project) {
    return new RectorRunConfiguration(project, this, "Rector");
  }

  @Override
  public @Nullable Class<? extends BaseState> getOptionsClass() {
    return RectorRunConfigurationOptions.class;
  }

  @Override
  public boolean isEditableInDumbMode() {
    // Allows the configuration to be edited while the IDE is still indexing.
    return true;
  }
}
