/*
 * Holds the project's PHP Code Sniffer settings as a per-project service that the platform saves
 * and restores. getInstance looks the service up, and the options panel uses it to find the
 * selected configuration. Because getState returns the service itself, its own bean properties are
 * what gets serialized. loadState then copies the restored values back into that same instance.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.jetbrains.php.tools.quality.QualityToolProjectConfiguration;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The settings go to the workspace file rather than the shared project files.
 */
@State(name = "PHPCodeSnifferProjectConfiguration", storages = @Storage("$WORKSPACE_FILE$"))
public class PhpCSProjectConfiguration extends QualityToolProjectConfiguration<PhpCSConfiguration>
        implements PersistentStateComponent<PhpCSProjectConfiguration> {

    public static PhpCSProjectConfiguration getInstance(Project project) {
        return ServiceManager.getService(project, PhpCSProjectConfiguration.class);
    }

    @Nullable
    public PhpCSProjectConfiguration getState() {
        return this;
    }

    @Override
    public void loadState(final PhpCSProjectConfiguration oldState) {
        // The loaded values are copied into this instance instead of replacing it, so callers that
        // already got it from getInstance see the restored settings.
        XmlSerializerUtil.copyBean(oldState, this);
    }

    @NotNull
    @Override
    protected String getQualityToolName() {
        return "Code Sniffer";
    }

    @Override
    @NotNull
    protected PhpCSConfigurationManager getConfigurationManager(@NotNull Project project) {
        return PhpCSConfigurationManager.getInstance(project);
    }

}
