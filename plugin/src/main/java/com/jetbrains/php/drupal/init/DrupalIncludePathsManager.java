package com.jetbrains.php.drupal.init;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.config.library.PhpIncludePathManager;
import com.jetbrains.php.drupal.settings.DrupalDataService;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the Drupal installation in the project's PHP include paths while Drupal support is on and
 * the user lets it update them; takes the old path out when that changes.
 */
public final class DrupalIncludePathsManager {
  private static final DrupalIncludePathsManager INSTANCE = new DrupalIncludePathsManager();

  private DrupalIncludePathsManager() {
  }

  public static DrupalIncludePathsManager getInstance() {
    return INSTANCE;
  }

  public void refreshIncludePaths(DrupalDataService.State newState, DrupalDataService.State oldState, Project project) {
    String oldPath = includedPath(oldState);
    String newPath = includedPath(newState);
    if (StringUtil.equals(oldPath, newPath)) return;
    PhpIncludePathManager manager = PhpIncludePathManager.getInstance(project);
    List<String> paths = new ArrayList<>(manager.getIncludePath());
    if (oldPath != null) paths.remove(oldPath);
    if (newPath != null && !paths.contains(newPath)) paths.add(newPath);
    manager.setIncludePath(paths);
  }

  /** The path that the state keeps in the include paths, or null. */
  private static String includedPath(DrupalDataService.State state) {
    if (state == null || !state.isEnabled() || !state.isUpdateIncludePath()) return null;
    return StringUtil.nullize(state.getDrupalPath(), true);
  }
}
