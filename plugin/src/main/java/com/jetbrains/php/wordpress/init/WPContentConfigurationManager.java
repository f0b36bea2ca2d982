package com.jetbrains.php.wordpress.init;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.config.library.PhpIncludePathManager;
import com.jetbrains.php.wordpress.settings.WPDataService;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the WordPress installation among the project's PHP include paths while WordPress support
 * is on, so WordPress functions and classes resolve.
 */
public final class WPContentConfigurationManager {
  private static final WPContentConfigurationManager INSTANCE = new WPContentConfigurationManager();

  public static WPContentConfigurationManager getInstance() {
    return INSTANCE;
  }

  /**
   * Support on: the state's path is added when missing. Support off: the state's path is removed.
   */
  public void refreshIncludePaths(@NotNull WPDataService.State state, @NotNull Project project) {
    String path = state.getWPPath();
    if (StringUtil.isEmptyOrSpaces(path)) return;
    path = FileUtil.toSystemIndependentName(path);
    PhpIncludePathManager manager = PhpIncludePathManager.getInstance(project);
    List<String> includePath = manager.getIncludePath();
    boolean changed = state.isEnabled() ? !includePath.contains(path) && includePath.add(path) : includePath.remove(path);
    if (changed) {
      manager.setIncludePath(includePath);
    }
  }
}
