/*
 * At project opening, walks every config the Composer config manager knows, skips those that are
 * invalid or have no require section, works out each one's vendor directory name and posts an
 * information notification for every config whose vendor directory is not found. The three
 * listener callbacks are empty, so the check runs only when onProjectOpened is called.
 */
package com.jetbrains.php.composer.json;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.actions.update.ComposerConfigFileListener;
import com.jetbrains.php.composer.configData.ComposerConfigManager;

import org.jetbrains.annotations.NotNull;

/**
 * Tells the user, once the project is open, about Composer configs whose packages are not installed:
 * composer.json requires packages but there is no vendor directory beside it.
 */
public final class ComposerInstallNotifier implements ComposerConfigFileListener {
  /**
   * The project this per-project service belongs to; onProjectOpened returns at once when it has
   * been disposed.
   */
  private final Project myProject;

  public ComposerInstallNotifier(@NotNull Project project) {
    myProject = project;
  }

  public static ComposerInstallNotifier getInstance(@NotNull Project project) {
    return project.getService(ComposerInstallNotifier.class);
  }

  public void onProjectOpened() {
    if (myProject.isDisposed()) return;
    for (VirtualFile config : ComposerConfigManager.getInstance(myProject).getAllConfigs()) {
      // A config without a require section has nothing to install, so no vendor directory is
      // expected beside it.
      if (!config.isValid() || !ComposerConfigUtils.containsSection(config, "require")) continue;
      Pair<String, String> dirs = ComposerConfigUtils.getVendorAndBinDirs(config);
      // The vendor dir set in the config wins; when getVendorAndBinDirs gives null or no vendor
      // entry, the default name is used.
      String vendorDirName = dirs != null && dirs.first != null ? dirs.first : ComposerUtils.VENDOR_DIR_DEFAULT_NAME;
      if (ComposerUtils.findVendorDir(config, vendorDirName) == null) {
        // One notification per config, naming its path, so a project with two uninstalled configs
        // shows two.
        Notifications.Bus.notify(new Notification(ComposerUtils.COMPOSER_GROUP_DISPLAY_ID, PhpBundle.message("framework.composer"),
                                                  PhpBundle.message("framework.composer.packages.not.installed", config.getPath()),
                                                  NotificationType.INFORMATION), myProject);
      }
    }
  }

  /** Only the project opening is checked; later config changes are the user's own doing. */
  @Override
  public void composerConfigInitialized() {
  }

  @Override
  public void composerJsonChanged() {
  }

  @Override
  public void composerLockChanged(boolean mayBeInDumbMode) {
  }
}
