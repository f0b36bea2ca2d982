/*
 * Settings page for files excluded from PHP_CodeSniffer. It binds the project's PHP_CodeSniffer
 * black list to the shared ignore-files base.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolsIgnoreFilesConfigurable;

import org.jetbrains.annotations.NotNull;

public class PhpCSIgnoredFilesConfigurable extends QualityToolsIgnoreFilesConfigurable {

  public PhpCSIgnoredFilesConfigurable(Project project) {
    super(PhpCSBlackList.getInstance(project), project);
  }

  @Override
  @NotNull
  protected String getQualityToolName() {
    return "PHP_CodeSniffer";
  }

  @NotNull
  public String getId() {
    // The id comes from the class name, so it differs from the other tools' pages.
    return PhpCSIgnoredFilesConfigurable.class.getName();
  }

}
