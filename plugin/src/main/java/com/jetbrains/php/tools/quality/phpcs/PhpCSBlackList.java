/*
 * Project-level service that keeps PhpCS's blacklist state via QualityToolBlackList, saved in the
 * workspace file as PHPCodeSnifferBlackList; the annotator passes it to the tool process and to
 * error reporting.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StoragePathMacros;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolBlackList;

@State(
  name = "PHPCodeSnifferBlackList",
  storages = {@Storage(file = StoragePathMacros.WORKSPACE_FILE)}
)
public class PhpCSBlackList extends QualityToolBlackList {
  // Looked up per project through ServiceManager.
  public static PhpCSBlackList getInstance(Project project) {
    return ServiceManager.getService(project, PhpCSBlackList.class);
  }
}
