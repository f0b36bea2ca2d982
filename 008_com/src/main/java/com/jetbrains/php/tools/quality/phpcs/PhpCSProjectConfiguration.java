/*
 * Keeps the project's Code Sniffer settings as a project service saved in the workspace file. The
 * platform calls getState, which hands back this object itself for serialization, and on load
 * loadState copies the deserialized bean's properties into this same instance. The tool name and
 * the application-level PhpCSConfigurationManager are supplied to the shared quality-tool project
 * configuration base.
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

@State(name = "PHPCodeSnifferProjectConfiguration", storages = {@Storage(file = "$WORKSPACE_FILE$") })
public class PhpCSProjectConfiguration extends QualityToolProjectConfiguration<PhpCSConfiguration>
        implements PersistentStateComponent<PhpCSProjectConfiguration> {


    // Looks up the per-project service instance registered for this class.
    public static PhpCSProjectConfiguration getInstance(Project project) {
        return ServiceManager.getService(project, PhpCSProjectConfiguration.class);
    }

    @Override
    @Nullable
    public PhpCSProjectConfiguration getState() {
        return this;
    }

    @Override
    public void loadState(PhpCSProjectConfiguration state) {
        XmlSerializerUtil.copyBean(state, this);
    }



    @NotNull
    @Override
    protected String getQualityToolName() {
        return "Code Sniffer";
    }

    @NotNull
    @Override
    protected PhpCSConfigurationManager getConfigurationManager() {
        return PhpCSConfigurationManager.getInstance();
    }


}
