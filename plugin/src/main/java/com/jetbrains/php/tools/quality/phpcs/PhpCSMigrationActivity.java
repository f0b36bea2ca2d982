/*
 * Runs on each project startup, including during indexing, because it is DumbAware, and has the
 * project's PhpCSConfigurationManager transfer old local configuration settings.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;

import org.jetbrains.annotations.NotNull;

public class PhpCSMigrationActivity implements StartupActivity, DumbAware {
    @Override
    public void runActivity(@NotNull Project project) {
        PhpCSConfigurationManager.getInstance(project).transferOldLocalConfigurationSettings();
    }
}
