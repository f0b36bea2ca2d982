/*
 * Declares a per-project PhpCS black list service, stored in the workspace file, that adds only a
 * lookup method to QualityToolBlackList.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolBlackList;

@State(name = "PHPCodeSnifferBlackList", storages = {@Storage("$WORKSPACE_FILE$")})
public class PhpCSBlackList extends QualityToolBlackList {
  // Fetches the instance registered for this project from the service manager instead of
  // constructing one.
  public static PhpCSBlackList getInstance(Project project) {
    return ServiceManager.getService(project, PhpCSBlackList.class);
  }
}
