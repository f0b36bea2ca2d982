package com.jetbrains.php.roots;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.ComposerDataService;

import org.jetbrains.annotations.NotNull;

/**
 * Detects PSR namespace roots in the background when the project has no source roots
 * and its composer.json has no autoload section.
 */
public class PhpDetectPsrRootsStartupActivity implements StartupActivity {
  /**
   * Namespace root detection runs only when the project has no source roots at all and
   * composer.json declares no autoload section. Otherwise the existing configuration is left
   * alone.
   */
  @Override
  public void runActivity(@NotNull Project project) {
    // This is a non-blocking read action in smart mode on the app executor, so startup is not held
    // up while indices are built.
    ReadAction.nonBlocking(() -> {
      if (ProjectRootManager.getInstance(project).getContentSourceRoots().length > 0) return;

      VirtualFile config = ComposerDataService.getInstance(project).getConfigFile();

      if (config != null && ComposerConfigUtils.containsAutoloadSection(config)) {
        return; // don't detect Psr-0/4 roots if composer.json declares autoload roots
      }

      PhpPsrNamespaceRootDetector.detectNamespaceRootsAsync(project);
    }).inSmartMode(project).submit(AppExecutorUtil.getAppExecutorService());
  }

}
