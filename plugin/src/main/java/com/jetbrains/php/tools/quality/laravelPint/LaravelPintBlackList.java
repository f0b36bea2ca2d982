package com.jetbrains.php.tools.quality.laravelPint;

import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StoragePathMacros;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolBlackList;

/**
 * Files excluded from Laravel Pint, kept per user and project in the workspace file.
 */
@State(name = "LaravelPintBlackList", storages = {@Storage(file = StoragePathMacros.WORKSPACE_FILE)})
public class LaravelPintBlackList extends QualityToolBlackList {
  public static LaravelPintBlackList getInstance(Project project) {
    return project.getService(LaravelPintBlackList.class);
  }
}
