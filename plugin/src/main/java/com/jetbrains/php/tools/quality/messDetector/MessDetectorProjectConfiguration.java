/*
 * Persistent per-project component for mess detector settings, stored in the workspace file. It
 * serves as its own state object. When state is loaded, the properties of the deserialized
 * instance are copied onto this service. Through its overrides, the base class gets the tool name
 * and the project's MessDetectorConfigurationManager.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.jetbrains.php.tools.quality.QualityToolConfigurationManager;
import com.jetbrains.php.tools.quality.QualityToolProjectConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "MessDetectorProjectConfiguration", storages = {@Storage(file = "$WORKSPACE_FILE$")})
public class MessDetectorProjectConfiguration extends QualityToolProjectConfiguration<MessDetectorConfiguration>
  implements PersistentStateComponent<MessDetectorProjectConfiguration> {

  public static MessDetectorProjectConfiguration getInstance(Project project) {
    return ServiceManager.getService(project, MessDetectorProjectConfiguration.class);
  }

  @Override
  @Nullable
  public MessDetectorProjectConfiguration getState() {
    // Returning this makes the platform serialize this object's own bean properties.
    return this;
  }

  @Override
  public void loadState(MessDetectorProjectConfiguration state) {
    // Copies the properties into this instance, so the service object returned by getInstance
    // stays the same one after a load.
    XmlSerializerUtil.copyBean(state, this);
  }

  @Override
  @NotNull
  protected String getQualityToolName() {
    return "Mess Detector";
  }

  @NotNull
  protected MessDetectorConfigurationManager getMessDetectorConfigurationManager(@NotNull Project project) {
    return MessDetectorConfigurationManager.getInstance(project);
  }

  @Override
  @NotNull
  protected QualityToolConfigurationManager<MessDetectorConfiguration> getConfigurationManager(@NotNull Project project) {
    return getMessDetectorConfigurationManager(project);
  }
}
