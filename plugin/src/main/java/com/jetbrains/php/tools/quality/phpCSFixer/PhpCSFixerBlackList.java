package com.jetbrains.php.tools.quality.phpCSFixer;

import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StoragePathMacros;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolBlackList;

/**
 * Files excluded from PHP CS Fixer, kept per user and project in the workspace file.
 */
@State(name = "PHPCSFixerBlackList", storages = {@Storage(file = StoragePathMacros.WORKSPACE_FILE)})
public class PhpCSFixerBlackList extends QualityToolBlackList {
  public static PhpCSFixerBlackList getInstance(Project project) {
    return project.getService(PhpCSFixerBlackList.class);
  }
}
