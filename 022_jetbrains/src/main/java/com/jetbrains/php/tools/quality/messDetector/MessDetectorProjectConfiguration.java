/*
 * Keeps the per-project Mess Detector settings as a persistent component saved in the workspace
 * file. getInstance returns the project's service instance. The platform serializes that same
 * instance through getState and restores it through loadState. The tool name and configuration
 * manager override hooks of the shared quality-tool configuration base class.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StoragePathMacros;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.jetbrains.php.tools.quality.QualityToolProjectConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * WORKSPACE_FILE puts these settings in the per-user workspace storage rather than in the shared
 * project files.
 */
@State(
    name = "MessDetectorProjectConfiguration",
    storages = {
        @Storage(
            file = StoragePathMacros.WORKSPACE_FILE
        )}
)
public class MessDetectorProjectConfiguration extends QualityToolProjectConfiguration<MessDetectorConfiguration> implements PersistentStateComponent<MessDetectorProjectConfiguration> {

    public static MessDetectorProjectConfiguration getInstance(Project project) {
        return ServiceManager.getService(project, MessDetectorProjectConfiguration.class);
    }

    @Nullable
    @Override
    public MessDetectorProjectConfiguration getState() {
        // Returning this lets the live object be serialized directly, so no separate state copy
        // has to be kept in sync.
        return this;
    }

  @Override
  public void loadState(MessDetectorProjectConfiguration state) {
    // copyBean copies the loaded properties onto this existing instance instead of replacing it,
    // so references already taken from getInstance see the restored values.
    XmlSerializerUtil.copyBean(state, this);
  }

  @NotNull
    @Override
    protected String getQualityToolName() {
        return "Mess Detector";
    }

    @NotNull
    @Override
    protected MessDetectorConfigurationManager getConfigurationManager() {
        return MessDetectorConfigurationManager.getInstance();
    }
}
