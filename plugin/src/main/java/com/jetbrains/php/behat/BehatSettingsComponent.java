/*
 * On opening a real, non-default project, waits until the project is initialized. Then, if the
 * local Behat settings have no executable path, it fills that path with the presentable path of a
 * behat.phar found directly in the project base directory.
 */
package com.jetbrains.php.behat;

import com.intellij.openapi.components.AbstractProjectComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;

public class BehatSettingsComponent extends AbstractProjectComponent {

  protected BehatSettingsComponent(Project project) {
    super(project);
  }

  @Override
  public void projectOpened() {
    if (myProject == null || myProject.isDefault()) {
      return;
    }
    StartupManager.getInstance(myProject).runWhenProjectIsInitialized(() -> {
      PhpTestFrameworkConfiguration local = BehatSettingsManager.getInstance(myProject).getLocalConfig();

      // An existing path is kept, and only the base directory itself is searched, not its
      // subfolders.
      if (StringUtil.isEmpty(local.getExecutablePath())) {
        VirtualFile dir = myProject.getBaseDir();
        if (dir != null) {
          VirtualFile vendorFile = dir.findChild("behat.phar");
          if (vendorFile != null) {
            local.setExecutablePath(vendorFile.getPresentableUrl());
          }
        }
      }
    });
  }
}
