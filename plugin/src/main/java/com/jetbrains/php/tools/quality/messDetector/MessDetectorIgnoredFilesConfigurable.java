/*
 * Settings page for the project's files excluded from Mess Detector checks. The constructor hands
 * the shared ignore-files base this project's Mess Detector black list, and the subclass adds only
 * a tool name and an id.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolsIgnoreFilesConfigurable;

import org.jetbrains.annotations.NotNull;

public class MessDetectorIgnoredFilesConfigurable extends QualityToolsIgnoreFilesConfigurable {


  public MessDetectorIgnoredFilesConfigurable(Project project) {
    super(MessDetectorBlackList.getInstance(project), project);
  }

  @Override
  @NotNull
  protected String getQualityToolName() {
    return "Mess Detector";
  }

  @NotNull
  public String getId() {
    // Using the fully qualified class name keeps the id distinct from the other tools' ignore-file
    // pages.
    return MessDetectorIgnoredFilesConfigurable.class.getName();
  }

}
