package com.jetbrains.php.composer;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.PhpBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static helper that, on project open, points the Composer settings at a detected composer.json
 * and lets the user undo that from a notification.
 */
public class ComposerDetectionManager {
  private ComposerDetectionManager() {
  }

  /**
   * detects composer.json in the project and offers to use it as the composer config
   * @param project target project
   */
  public static void offerInitialization(final Project project) {
    // Default project is a template, not a real project, so there is nothing to detect and no
    // notification target.
    if (project == null || project.isDefault()) {
      return;
    }
    final ComposerDataService composerDataService = ComposerDataService.getInstance(project);
    // something already set
    if (!StringUtil.isEmptyOrSpaces(composerDataService.getConfigPath())) {
      // do not change behaviour if user has already configured manually
      composerDataService.setDoNotAskAgain(true);
      // Once a path exists this prompt is disabled for good, so clearing the path later does not
      // bring it back.
      return;
    }
    // do not ask again has been set before
    else if (composerDataService.doNotAskAgain()) {
      return;
    }

    // detect composer config in the project base dir or its first level subfolders
    final VirtualFile composerJson = findConfig(project);
    // config found
    if (composerJson != null) {
      // Captured before the config path is set so the Revert action can restore exactly what was
      // there.
      final ComposerDataService.SynchronizationState oldSyncState = composerDataService.getSynchronizationState();
      final boolean oldUpdateLibrary = composerDataService.isUpdateLibrary();
      // Settings change immediately; the notification only informs and offers an undo, it does not
      // ask for consent first.
      composerDataService.setConfigPathAndLibraryUpdateStatus(composerJson.getPath(), true);

      // if all settings are defaults, enable synchronization automatically
      if (ComposerSettingSyncConfigClient.isDefaultAllSettings(project, composerJson.getPath())) {
        composerDataService.setSynchronizationState(ComposerDataService.SynchronizationState.SYNCHRONIZE);
      }

      // May be null if the file is not under the base dir; findConfig only looks there, so it
      // normally is.
      final String relativePath = VfsUtilCore.getRelativePath(composerJson, project.getBaseDir());
      final String message = PhpBundle.message("framework.composer.initialize.popup", relativePath);
      final Notification notification = new Notification(ComposerUtils.COMPOSER_GROUP_DISPLAY_ID, PhpBundle.message("framework.composer"), message,
                                                         NotificationType.INFORMATION);
      final AnAction showSettingsAction = new DumbAwareAction("Show Composer settings") {
        @Override
        public void actionPerformed(AnActionEvent e) {
          // Expire first so the notification cannot be clicked again while the settings dialog is
          // open.
          notification.expire();
          ShowSettingsUtil.getInstance().editConfigurable(project, new ComposerConfigurable(project, false));
        }
      };
      final AnAction revertAction = new DumbAwareAction("Revert") {
        @Override
        public void actionPerformed(AnActionEvent e) {
          // Revert also turns off future prompts, otherwise the next detection would reapply the
          // same config.
          ComposerDataService.getInstance(project).setDoNotAskAgain(true);
          notification.expire();
          // The path becomes null, but the library flag returns to its captured value, not to
          // false.
          composerDataService.setConfigPathAndLibraryUpdateStatus(null, oldUpdateLibrary);
          composerDataService.setSynchronizationState(oldSyncState);
        }
      };
      notification.addAction(showSettingsAction);
      notification.addAction(revertAction);
      Notifications.Bus.notify(notification, project);
    }
  }

  /**
   * project root and the first composer.json in first level subfolders are considered only
   */
  @Nullable
  private static VirtualFile findConfig(@NotNull Project project) {
    final VirtualFile projectDir = project.getBaseDir();
    // A project with no base dir has nowhere to look, so detection quietly finds nothing.
    if (projectDir == null) return null;

    // The root composer.json wins over any found in subfolders.
    final VirtualFile parentFolderConfig = findConfig(projectDir);
    if (parentFolderConfig != null) {
      return parentFolderConfig;
    }
    // Only one level deep, and the first match in getChildren order wins when several subfolders
    // have one.
    for (VirtualFile child : projectDir.getChildren()) {
      if (child.isDirectory()) {
        final VirtualFile composerJson = findConfig(child);
        if (composerJson != null) {
          return composerJson;
        }
      }
    }

    return null;
  }

  @Nullable
  static VirtualFile findConfig(VirtualFile folder) {
    // Name match is exact; no other file names are considered a Composer config.
    return folder.findChild("composer.json");
  }

  /**
   * The composer.json files of the project: the main one (as {@link #findConfig(Project)} finds it) and
   * those of the first level subfolders besides it. Null for a project with no base dir.
   */
  @Nullable
  public static ComposerConfigs detectComposer(@NotNull Project project) {
    final VirtualFile projectDir = project.getBaseDir();
    if (projectDir == null) return null;
    final VirtualFile main = findConfig(project);
    final java.util.List<VirtualFile> subProjects = new java.util.ArrayList<>();
    for (VirtualFile child : projectDir.getChildren()) {
      final VirtualFile composerJson = child.isDirectory() ? findConfig(child) : null;
      if (composerJson != null && !composerJson.equals(main)) subProjects.add(composerJson);
    }
    return new ComposerConfigs(main, subProjects);
  }

  /**
   * Takes the detected main config unless the user said not to ask again (or set a path already), and
   * the sub-project configs while Composer is not configured yet.
   */
  public static void updateProjectSettings(@NotNull Project project, @Nullable ComposerConfigs configs) {
    if (configs == null) return;
    final ComposerDataService composerDataService = ComposerDataService.getInstance(project);
    if (configs.getMain() != null && !composerDataService.doNotAskAgain() &&
        StringUtil.isEmptyOrSpaces(composerDataService.getConfigPath())) {
      composerDataService.setConfigPathAndLibraryUpdateStatus(configs.getMain().getPath(), true);
    }
    final com.jetbrains.php.composer.configData.ComposerConfigManager configManager =
      com.jetbrains.php.composer.configData.ComposerConfigManager.getInstance(project);
    if (!configManager.isConfigured()) {
      configManager.setSubProjectConfigs(configs.getSubProjects());
    }
  }

  /** The main composer.json of a project (or null) and those of its sub-projects. */
  public static final class ComposerConfigs {
    private final VirtualFile myMain;
    private final java.util.List<VirtualFile> mySubProjects;

    public ComposerConfigs(@Nullable VirtualFile main, @NotNull java.util.List<VirtualFile> subProjects) {
      myMain = main;
      mySubProjects = subProjects;
    }

    public @Nullable VirtualFile getMain() {
      return myMain;
    }

    public @NotNull java.util.List<VirtualFile> getSubProjects() {
      return mySubProjects;
    }
  }
}
