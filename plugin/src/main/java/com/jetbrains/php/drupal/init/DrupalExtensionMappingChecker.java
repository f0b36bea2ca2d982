package com.jetbrains.php.drupal.init;

import com.intellij.notification.NotificationType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.drupal.DrupalBundle;
import com.jetbrains.php.drupal.DrupalUtil;
import com.jetbrains.php.drupal.settings.DrupalDataService;
import com.jetbrains.php.lang.PhpFileType;

import java.util.ArrayList;
import java.util.List;

/**
 * Drupal keeps PHP code in files with its own extensions (.module, .inc, .install, ...); when
 * Drupal support is on and one of them is not a PHP file type, the user is told.
 */
public final class DrupalExtensionMappingChecker {
  private static final String[] PHP_EXTENSIONS = {"module", "inc", "install", "profile", "theme", "engine", "test"};

  private DrupalExtensionMappingChecker() {
  }

  public static void checkFileTypeAssociation(Project project) {
    if (!DrupalDataService.getInstance(project).isEnabled()) return;
    List<String> unmapped = new ArrayList<>();
    for (String extension : PHP_EXTENSIONS) {
      if (FileTypeManager.getInstance().getFileTypeByExtension(extension) != PhpFileType.INSTANCE) {
        unmapped.add("*." + extension);
      }
    }
    if (!unmapped.isEmpty()) {
      DrupalUtil.notifyGlobally(project, DrupalBundle.message("plugin.title"),
                                DrupalBundle.message("drupal.extensions.not.mapped.0", StringUtil.join(unmapped, ", ")),
                                NotificationType.WARNING, null);
    }
  }
}
