/*
 * Checks whether a folder looks like a Drupal installation for a given major version, reports
 * results through IDE notifications, and finds the base name of the module, theme, profile or
 * engine that a file belongs to. validateDrupalFolder resolves a path through the local file
 * system, refreshing it first, then hands the directory to validateDrupalInstallation; isValid
 * applies both to stored settings. getHookBaseName walks up from a file to the nearest project
 * directory holding a file with one of the five extensions, and can share a cache map between
 * calls in which an empty string marks a directory already scanned without a match.
 */
package com.jetbrains.php.drupal;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.drupal.settings.DrupalDataService;

import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DrupalUtil {
  public static final @NonNls String MODULE_FILE_EXTENSION = ".module";
  public static final @NonNls String ENGINE_FILE_EXTENSION = ".engine";
  public static final @NonNls String PROFILE_FILE_EXTENSION = ".profile";
  public static final @NonNls String THEME_FILE_EXTENSION = ".theme";
  public static final @NonNls String INFO_FILE_EXTENSION = ".info";

  private DrupalUtil() {}

  /**
   * Returns a user-facing message when the path is blank or the folder fails the checks, and null
   * when it passes.
   */
  @NlsContexts.DialogMessage
  public static @Nullable String validateDrupalFolder(String path, @Nullable DrupalVersion version) {
    if (StringUtil.isEmptyOrSpaces(path)) {
      return DrupalBundle.message("drupal.validate.directory.message");
    }
    final VirtualFile dir = LocalFileSystem.getInstance().refreshAndFindFileByPath(path);
    return validateDrupalInstallation(dir, version);
  }

  /**
   * Requires "modules" and "sites" under dir; with a version, SIX and SEVEN also require
   * "includes", and EIGHT and NINE require "core". A null version skips the version check, and any
   * other enum constant throws IllegalStateException.
   */
  @Contract("null, _ -> !null")
  @NlsContexts.DialogMessage
  public static @Nullable String validateDrupalInstallation(@Nullable VirtualFile dir, @Nullable DrupalVersion version) {
    if (dir == null || !dir.isDirectory()) {
      return DrupalBundle.message("drupal.validate.directory.message");
    }
    if (VfsUtil.findRelativeFile(dir, "modules") == null || VfsUtil.findRelativeFile(dir, "sites") == null) {
      return DrupalBundle.message("drupal.validate.directory.message");
    }
    if (version != null) {
      switch (version) {
        case SIX, SEVEN -> {
          if (VfsUtil.findRelativeFile(dir, "includes") == null) {
            return DrupalBundle.message("drupal.validate.directory.message.6.7");
          }
        }
        case EIGHT, NINE -> {
          if (VfsUtil.findRelativeFile(dir, "core") == null) {
            return DrupalBundle.message("drupal.validate.directory.message.8");
          }
        }
        default -> throw new IllegalStateException("Unknown drupal version: " + version);
      }
    }
    return null;
  }

  /**
   * Disabled settings count as valid without touching the disk; an enabled state whose version
   * number does not map to a DrupalVersion is invalid.
   */
  public static boolean isValid(DrupalDataService.State state) {
    if (!state.isEnabled()) {
      return true;
    }
    final DrupalVersion drupalVersion = DrupalVersion.getFromNumber(state.getVersion());
    if (drupalVersion == null) return false;
    return validateDrupalFolder(state.getDrupalPath(), drupalVersion) == null;
  }

  /**
   * Each generator receives the notification itself so the action it builds can refer to it;
   * actions are added in argument order before the notification is shown, and project may be null.
   */
  @SafeVarargs
  public static void notifyGlobally(@Nullable Project project,
                                    @NlsContexts.NotificationTitle String title,
                                    @NlsContexts.NotificationContent String content,
                                    NotificationType type,
                                    Function<Notification, AnAction>... actionGenerators) {
    final Notification notification = new Notification("Drupal", title, content, type);
    notification.setSuggestionType(true);
    for (Function<Notification, AnAction> actionGenerator : actionGenerators) {
      notification.addAction(actionGenerator.apply(notification));
    }
    notification.notify(project);
  }

  /**
   * Tries the file's own name first, so "foo.module" gives "foo"; otherwise it checks each parent
   * directory while it is in the project and returns the base name of the first matching
   * non-directory child, or null once the walk leaves the project or passes the root.
   */
  @Nullable
  public static String getHookBaseName(VirtualFile file, @Nullable Map<VirtualFile, String> cacheMap, @NotNull Project project) {
    if (file == null) return null;
    final String base = DrupalUtil.getHookBaseName(file.getName());
    if (base != null) {
      return base;
    }
    final ProjectFileIndex fileIndex = ProjectFileIndex.getInstance(project);
    VirtualFile currentDir = file;
    while (true) {
      ProgressManager.checkCanceled();
      currentDir = currentDir.getParent();
      if (currentDir == null || !fileIndex.isInProject(currentDir)) break;
      if (cacheMap != null) {
        String baseName = cacheMap.get(currentDir);
        if (baseName != null) {
          // An empty cached value means this directory was scanned before with no match, so the
          // walk moves on to the next parent without rescanning.
          if (baseName.isEmpty()) continue;
          return baseName;
        }
      }
      // Children are checked in getChildren order, so with several matching files the first one
      // found decides the result and is cached.
      for (VirtualFile child : currentDir.getChildren()) {
        if (!child.isDirectory()) {
          ProgressManager.checkCanceled();
          String baseName = DrupalUtil.getHookBaseName(child.getName());
          if (baseName != null) {
            if (cacheMap != null) {
              cacheMap.put(currentDir, baseName);
            }
            return baseName;
          }
        }
      }
      // Recording the miss lets later calls with the same map skip this directory.
      if (cacheMap != null) {
        cacheMap.put(currentDir, "");
      }
    }
    return null;
  }

  /**
   * Extensions are tried in this order and the first suffix that matches is stripped, so "a.info"
   * gives "a"; a name equal to an extension, such as ".module", gives an empty string, which the
   * caller returns as a result.
   */
  @Nullable
  private static String getHookBaseName(String fileName) {
    for (String extension : new String[]{MODULE_FILE_EXTENSION, PROFILE_FILE_EXTENSION, ENGINE_FILE_EXTENSION,
      THEME_FILE_EXTENSION, INFO_FILE_EXTENSION})
    {
      if (fileName.endsWith(extension)) {
        return fileName.substring(0, fileName.length() - extension.length());
      }
    }
    return null;
  }
}
