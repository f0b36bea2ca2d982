/*
 * A project service whose persisted state is the object itself. getState returns this instance,
 * and loadState copies the loaded bean's properties onto it, so references to the service stay
 * valid. The selection logic is inherited. This class supplies only the tool name and the Pint
 * configuration manager that the selection searches.
 */
package com.jetbrains.php.tools.quality.laravelPint;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.jetbrains.php.tools.quality.QualityToolConfigurationManager;
import com.jetbrains.php.tools.quality.QualityToolProjectConfiguration;

import org.jetbrains.annotations.NotNull;

/**
 * Which Laravel Pint configuration the project uses, kept in the workspace file.
 */
@State(name = "LaravelPintProjectConfiguration", storages = @Storage("$WORKSPACE_FILE$"))
public class LaravelPintProjectConfiguration extends QualityToolProjectConfiguration<LaravelPintConfiguration>
  implements PersistentStateComponent<LaravelPintProjectConfiguration> {

  public static LaravelPintProjectConfiguration getInstance(Project project) {
    return project.getService(LaravelPintProjectConfiguration.class);
  }

  @Override
  public LaravelPintProjectConfiguration getState() {
    return this;
  }

  @Override
  public void loadState(@NotNull LaravelPintProjectConfiguration state) {
    // Copying rather than replacing is required, because the service instance is itself the state.
    XmlSerializerUtil.copyBean(state, this);
  }

  @Override
  protected @NotNull String getQualityToolName() {
    return "Laravel Pint";
  }

  @Override
  protected @NotNull QualityToolConfigurationManager<LaravelPintConfiguration> getConfigurationManager(@NotNull Project project) {
    return LaravelPintConfigurationManager.getInstance(project);
  }
}
