/*
 * Settings page for files excluded from PHP CS Fixer. It passes this project's PHP CS Fixer black
 * list to the shared ignore-files base and supplies the tool name and an id.
 */
package com.jetbrains.php.tools.quality.phpCSFixer;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolsIgnoreFilesConfigurable;

import org.jetbrains.annotations.NotNull;

/**
 * Configurable for PHP CS Fixer BlackList
 */
public class PhpCSFixerIgnoredFilesConfigurable extends QualityToolsIgnoreFilesConfigurable {

  public PhpCSFixerIgnoredFilesConfigurable(Project project) {
    super(PhpCSFixerBlackList.getInstance(project), project);
  }

  @Override
  @NotNull
  protected String getQualityToolName() {
    return "PHP CS Fixer";
  }

  @NotNull
  public String getId() {
    // The id is the fully qualified class name, which keeps it distinct from the other tools'
    // pages.
    return PhpCSFixerIgnoredFilesConfigurable.class.getName();
  }

}
