/*
 * Editor action that creates a new Codeception Cest test from a class. It takes its name and
 * description from the Codeception bundle and uses the Cest creation info as the default test
 * template.
 */
package com.jetbrains.php.codeception;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.phpunit.codeGeneration.PhpNewTestAction;
import com.jetbrains.php.testFramework.PhpTestCreateInfo;

import icons.CodeceptionIcons;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CodeceptionNewCestTestFromClassAction extends PhpNewTestAction {
  @Nullable
  @Override
  protected PhpTestCreateInfo getDefaultTestCreateInfo(@NotNull Project project) {
    return CodeceptionCestTestCreateInfo.INSTANCE;
  }

  /**
   * The bundle keys here must exist in the Codeception message bundle, or the action has no
   * readable name or description.
   */
  public CodeceptionNewCestTestFromClassAction() {
    super(CodeceptionBundle.message("actions.new.cest.test.action.name"), CodeceptionBundle.message("actions.new.cest.test.action.description"),
          CodeceptionIcons.Codeception);
  }
}
