/*
 * Project-level Mess Detector blacklist service, kept in the workspace file so its entries stay
 * per project and per workspace; the annotator passes it to each tool run.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolBlackList;

@State(name = "MessDetectorBlackList",
       storages = {@Storage(value = "$WORKSPACE_FILE$")}
)

public class MessDetectorBlackList extends QualityToolBlackList {
  public static MessDetectorBlackList getInstance(Project project) {
    return ServiceManager.getService(project, MessDetectorBlackList.class);
  }
}
