/*
 * Helpers for checking a Drupal installation folder and the plugin's settings, sending "Drupal"
 * notifications, and working out which module a file belongs to. Validation methods return null on
 * success or a localized error message. Module lookup finds the nearest .module file and can
 * remember the answer for each directory in a cache the caller supplies.
 */
package com.jetbrains.php.drupal;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.drupal.settings.DrupalDataService;

import java.util.Map;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

public class DrupalUtil {

  @NonNls public static final String MODULE_FILE_EXTENSION = ".module";
  @NonNls
  public static final String INCLUDED_FILE_EXTENSION = ".inc";
  @NonNls
  public static final String INFO_FILE_EXTENSION = ".info";

  private DrupalUtil() {
  }

  @Nullable
  public static String validateDrupalFolder(String text, @Nullable DrupalVersion version) {
    // Blank input is rejected before any file system lookup. A path that does not exist gives a
    // null dir, which the next method reports with the same generic message.
    if (StringUtil.isEmptyOrSpaces(text)) {
      return DrupalBundle.message("drupal.validate.directory.message");
    }
    VirtualFile dir = LocalFileSystem.getInstance().refreshAndFindFileByPath(text);
    return validateDrupalInstallation(dir, version);
  }

  @Contract("null, _ -> !null")
  @Nullable
  public static String validateDrupalInstallation(@Nullable VirtualFile dir, @Nullable DrupalVersion version) {
    // Every layout must contain "modules" and "sites". A null version stops after this check, so
    // only this generic check applies.
    if (dir == null || !dir.isDirectory() || VfsUtil.findRelativeFile(dir, "modules") == null ||
        VfsUtil.findRelativeFile(dir, "sites") == null) {
      return DrupalBundle.message("drupal.validate.directory.message");
    }

    if (version == null) {
      return null;
    }

    // Releases 6 and 7 also need an "includes" folder, and release 8 needs "core", each with its
    // own message.
    switch (version) {
      case SIX:
      case SEVEN:
        if (VfsUtil.findRelativeFile(dir, "includes") == null) {
          return DrupalBundle.message("drupal.validate.directory.message.6.7");
        }
        break;
      case EIGHT:
        if (VfsUtil.findRelativeFile(dir, "core") == null) {
          return DrupalBundle.message("drupal.validate.directory.message.8");
        }
        break;
      default:
        throw new IllegalStateException("Unknown drupal version: " + version);
    }

    return null;
  }

  public static boolean isValid(DrupalDataService.State state) {
    // Disabled settings count as valid whatever path they hold. An enabled state with an unknown
    // version number, such as 5, is invalid.
    if (!state.isEnabled()) {
      return true;
    }
    DrupalVersion version = DrupalVersion.getFromNumber(state.getVersion());
    if (version == null) {
      return false;
    }
    return validateDrupalFolder(state.getDrupalPath(), version) == null;
  }

  public static void notifyGlobally(@Nullable Project project, String title, String content, NotificationType type, @Nullable NotificationListener listener) {
    Notifications.Bus.notify(new Notification("Drupal", title, content, type, listener), project);
  }

  @Nullable
  public static String getModuleName(VirtualFile file, @Nullable Map<VirtualFile, String> moduleNamesCache) {
    if (file == null) {
      return null;
    }
    String moduleName = getModuleFileName(file.getName());
    if (moduleName != null) {
      return moduleName;
    }

    VirtualFile directory = file;
    while(true) {
      directory = directory.getParent();
      if (directory == null) {
        return null;
      }
      if (moduleNamesCache != null) {
        String moduleNameInDir = moduleNamesCache.get(directory);
        if (moduleNameInDir != null) {
          // An empty string marks a directory already searched without a match, so it goes on to
          // the parent without scanning the children again.
          if (moduleNameInDir.isEmpty()) {
            continue;
          }
          return moduleNameInDir;
        }
      }
      // Only plain files are checked. The first child ending in ".module" names the module for
      // this directory and is cached.
      for (VirtualFile child : directory.getChildren()) {
        if (!child.isDirectory()) {
          moduleName = getModuleFileName(child.getName());
          if (moduleName != null) {
            if (moduleNamesCache != null) {
              moduleNamesCache.put(directory, moduleName);
            }
            return moduleName;
          }
        }
      }
      if (moduleNamesCache != null) {
        // Records the failed search so later calls with the same cache skip this directory.
        moduleNamesCache.put(directory, "");
      }
    }
  }

  @Nullable
  private static String getModuleFileName(String fileName) {
    // The name "x.module" gives "x", and a bare ".module" gives an empty string, which is not
    // null.
    if (fileName.endsWith(MODULE_FILE_EXTENSION)) {
      return fileName.substring(0, fileName.length() - MODULE_FILE_EXTENSION.length());
    }
    return null;
  }
}
