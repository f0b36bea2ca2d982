package com.jetbrains.php.drupal.hooks;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;

import org.jetbrains.annotations.NotNull;

/**
 * The project's files whose names end with a given suffix.
 */
public class NameSuffixFilesScope extends GlobalSearchScope {
  private final String mySuffix;

  public NameSuffixFilesScope(@NotNull Project project, @NotNull String suffix) {
    super(project);
    mySuffix = suffix;
  }

  @Override
  public boolean contains(VirtualFile file) {
    return file != null && file.getName().endsWith(mySuffix);
  }

  /**
   * The hook API helper files (*.api.php) where Drupal documents its hooks.
   */
  public static class ApiFilesScope extends NameSuffixFilesScope {
    public ApiFilesScope(@NotNull Project project) {
      super(project, DrupalHooksUtils.DRUPAL_HOOK_API_HELPER_EXTENSION);
    }
  }
}
