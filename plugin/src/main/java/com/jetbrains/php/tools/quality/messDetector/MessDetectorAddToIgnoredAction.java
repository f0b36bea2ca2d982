/*
 * Binds the generic "add to ignored" action to the Mess Detector: its project blacklist, its
 * display name and its settings page.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolAddToIgnoredAction;
import com.jetbrains.php.tools.quality.QualityToolBlackList;
import com.jetbrains.php.tools.quality.QualityToolProjectConfigurableForm;

import org.jetbrains.annotations.NotNull;

public class MessDetectorAddToIgnoredAction extends QualityToolAddToIgnoredAction {

  @Override
  @NotNull
  protected QualityToolBlackList getBlackList(Project project) {
    return MessDetectorBlackList.getInstance(project);
  }

  @Override
  @NotNull
  protected String getToolName() {
    return "PHP Mess Detector";
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  @NotNull
  protected QualityToolProjectConfigurableForm getToolConfigurable(@NotNull Project project) {
    // Each call builds a new settings page for the given project.
    return new MessDetectorConfigurable(project);
  }
}
