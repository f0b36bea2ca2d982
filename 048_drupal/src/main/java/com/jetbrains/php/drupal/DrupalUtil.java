/*
 * Checks whether a directory looks like a Drupal installation and builds user notifications for
 * the plugin. It also works out the Drupal extension base name for a file. Folder validation first
 * requires "modules" and "sites" subfolders, then adds a version-specific check, and returns a
 * localized error message, or null when the folder passes. The base-name lookup tries the file's
 * own name first, then walks up through parent directories. An optional map records per-directory
 * results so repeated lookups for files in the same tree skip rescanning.
 */
package com.jetbrains.php.drupal;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.drupal.settings.DrupalDataService;

import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

public class DrupalUtil {

  @NonNls
  public final static String MODULE_FILE_EXTENSION = ".module";

  @NonNls
  public final static String ENGINE_FILE_EXTENSION = ".engine";

  @NonNls
  public final static String PROFILE_FILE_EXTENSION = ".profile";

  @NonNls
  public final static String THEME_FILE_EXTENSION = ".theme";

  @NonNls
  public final static String INFO_FILE_EXTENSION = ".info";

  private DrupalUtil() {
  }

  /**
   * Blank or whitespace-only paths are rejected here, before any file system lookup. For any other
   * path, the outcome is decided by validateDrupalInstallation.
   */
  @Nullable
  public static String validateDrupalFolder(String drupalPath, @Nullable DrupalVersion version) {
    if (StringUtil.isEmptyOrSpaces(drupalPath)) {
      return DrupalBundle.message("drupal.validate.directory.message");
    }
    // Refreshing before the lookup lets a folder created outside the IDE be found. A path that
    // still does not exist yields null, which the next call reports with the generic directory
    // message.
    VirtualFile drupalFolder = LocalFileSystem.getInstance().refreshAndFindFileByPath(drupalPath);
    return validateDrupalInstallation(drupalFolder, version);
  }

  /**
   * If version is null, doesn't check anything that depends on version
   */
  @Contract("null, _ -> !null")
  @Nullable
  public static String validateDrupalInstallation(@Nullable VirtualFile drupalFolder, @Nullable DrupalVersion version) {
    // These checks apply to every version. Because of them, a null folder always yields a message,
    // as the Contract annotation states.
    if ((drupalFolder == null) ||
        (!drupalFolder.isDirectory()) ||
        (VfsUtil.findRelativeFile(drupalFolder, "modules") == null) ||
        (VfsUtil.findRelativeFile(drupalFolder, "sites") == null)) {
      return DrupalBundle.message("drupal.validate.directory.message");
    }
    if (version == null) {
      return null;
    }
    // Versions 6 and 7 need an "includes" folder, and 8 needs a "core" folder. A new enum constant
    // added without its own case reaches the default branch and throws.
    switch (version) {
      case SIX:
      case SEVEN:
        if (VfsUtil.findRelativeFile(drupalFolder, "includes") == null) {
          return DrupalBundle.message("drupal.validate.directory.message.6.7");
        }
        break;
      case EIGHT:
        if (VfsUtil.findRelativeFile(drupalFolder, "core") == null) {
          return DrupalBundle.message("drupal.validate.directory.message.8");
        }
        break;
      default:
        throw new IllegalStateException("Unknown drupal version: " + version);
    }
    return null;
  }

  public static boolean isValid(DrupalDataService.State state) {
    // A disabled integration has nothing to validate, so it counts as valid.
    if (!state.isEnabled()) {
      return true;
    }
    // A stored number that matches no enum constant, such as 9, makes the state invalid without
    // touching the file system.
    final DrupalVersion version = DrupalVersion.getFromNumber(state.getVersion());
    if (version == null) {
      return false;
    }
    return DrupalUtil.validateDrupalFolder(state.getDrupalPath(), version) == null;
  }

  public static void notifyGlobally(@Nullable final Project project,
                                    final String title,
                                    final String htmlContent,
                                    final NotificationType notificationType,
                                    final Function<Notification, AnAction>... actions) {
    final Notification notification = new Notification(DrupalBundle.NOTIFICATION_ID, title, htmlContent, notificationType, null);

    // Each generator receives the notification being built, and the actions are added in argument
    // order before it is posted.
    for (Function<Notification, AnAction> actionGenerator : actions) {
      notification.addAction(actionGenerator.apply(notification));
    }

    Notifications.Bus.notify(notification, project);
  }

  /**
   * Returns the base name from the file itself if it carries a hook extension. Otherwise it
   * returns the base name of the first such file found in the nearest ancestor directory. The
   * cache maps a directory to its found name, or to an empty string when that directory holds
   * none. A null cache simply disables memoizing.
   */
  @Nullable
  public static String getHookBaseName(@Nullable VirtualFile file, @Nullable Map<VirtualFile, String> hookBaseNamesCache) {
    if (file == null) {
      return null;
    }
    String name = getHookBaseName(file.getName());
    if (name != null) {
      return name;
    }
    VirtualFile directory = file;
    // The walk starts at the parent, so a file without a hook extension is never compared with its
    // own siblings through this loop's cache key.
    while ((directory = directory.getParent()) != null) {
      if (hookBaseNamesCache != null) {
        String cached = hookBaseNamesCache.get(directory);
        if (cached != null) {
          // An empty cached value marks a directory already known to hold no hook file, so the
          // walk moves on to its parent without listing its children.
          if (cached.isEmpty()) {
            continue;
          }
          return cached;
        }
      }
      // Only plain files are considered, in the order getChildren returns them, so the first
      // matching file decides the name.
      for (VirtualFile child : directory.getChildren()) {
        if (!child.isDirectory()) {
          String foundName = getHookBaseName(child.getName());
          if (foundName != null) {
            if (hookBaseNamesCache != null) {
              hookBaseNamesCache.put(directory, foundName);
            }
            return foundName;
          }
        }
      }
      if (hookBaseNamesCache != null) {
        // The empty string is stored as a negative result, which keeps null free to mean "not yet
        // looked up" in the map.
        hookBaseNamesCache.put(directory, "");
      }
    }
    return null;
  }

  @Nullable
  private static String getHookBaseName(String fileName) {
    // The extension is checked as a suffix and then cut off. For example, "mymodule.module" is 15
    // characters, minus 7 for ".module", which gives the substring "mymodule". A name with none of
    // these suffixes returns null.
    final String[] hookFileExtensions = new String[]{
      MODULE_FILE_EXTENSION, PROFILE_FILE_EXTENSION, ENGINE_FILE_EXTENSION, THEME_FILE_EXTENSION, INFO_FILE_EXTENSION};
    for (String fileExtension : hookFileExtensions) {
      if (fileName.endsWith(fileExtension)) {
        return fileName.substring(0, fileName.length() - fileExtension.length());
      }
    }
    return null;
  }
}
