/*
 * On project open, fills in the Behat executable when none is configured. It does this only when
 * the local configuration is missing or has an empty executable path. If a behat.phar file sits
 * directly in the project base directory, its path is stored in the configuration returned for a
 * null interpreter. Default projects and projects without a base directory are left unchanged.
 */
package com.jetbrains.php.behat;

import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;

import org.jetbrains.annotations.NotNull;

public class BehatConfigurationStartupActivity implements StartupActivity, DumbAware {
  public void runActivity(@NotNull final Project project) {
    if (project.isDefault()) {
      return;
    }

    final PhpTestFrameworkConfiguration config = BehatSettingsManager.getInstance(project).getLocalConfig();
    if (config == null || StringUtil.isEmpty(config.getExecutablePath())) {
      final VirtualFile baseDir = project.getBaseDir();
      if (baseDir != null) {
        // Only the base directory itself is searched, not its subdirectories.
        final VirtualFile behatPhar = baseDir.findChild("behat.phar");
        if (behatPhar != null) {
          final PhpTestFrameworkConfiguration configuration = BehatSettingsManager.getInstance(project).getOrCreateByInterpreter(null);
          // The presentable URL gives the file's path in display form.
          configuration.setExecutablePath(behatPhar.getPresentableUrl());
        }
      }
    }
  }
}
