/*
 * Keeps the project's Mess Detector tool setup as a project service that is persisted to the
 * workspace file. Because getState returns the object itself, its serializable fields are what get
 * saved. loadState copies loaded values back onto this same instance.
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

@State(
        name = "MessDetectorProjectConfiguration",
        storages = {
                @Storage(StoragePathMacros.WORKSPACE_FILE)
        }
)
public class MessDetectorProjectConfiguration extends QualityToolProjectConfiguration<MessDetectorConfiguration>
        implements PersistentStateComponent<MessDetectorProjectConfiguration> {
    public static MessDetectorProjectConfiguration getInstance(Project project) {
        // Each call looks the service up for the given project, so different projects get separate
        // instances.
        return ServiceManager.getService(project, MessDetectorProjectConfiguration.class);
    }

    @Override
    @Nullable
    public MessDetectorProjectConfiguration getState() {
        return this;
    }

    @Override
    public void loadState(@NotNull final MessDetectorProjectConfiguration state) {
        // Copies the loaded fields into this instance rather than swapping it out, so references
        // already obtained through getInstance see the restored values.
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
