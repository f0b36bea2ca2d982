/*
 * Runs on each project startup, including while indexes are still being built, because it is
 * DumbAware, and asks the project's MessDetectorConfigurationManager to transfer old local
 * configuration settings.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;

import org.jetbrains.annotations.NotNull;

public class MessDetectorMigrationActivity implements StartupActivity, DumbAware {
    @Override
    public void runActivity(@NotNull Project project) {
        MessDetectorConfigurationManager.getInstance(project).transferOldLocalConfigurationSettings();
    }
}
