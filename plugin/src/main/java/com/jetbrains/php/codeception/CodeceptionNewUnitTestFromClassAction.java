/*
 * Editor action that creates a new Codeception unit test from a class. It takes its name and
 * description from the Codeception bundle and uses the unit test creation info as the default
 * template.
 */
package com.jetbrains.php.codeception;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.phpunit.codeGeneration.PhpNewTestAction;
import com.jetbrains.php.testFramework.PhpTestCreateInfo;

import icons.CodeceptionIcons;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CodeceptionNewUnitTestFromClassAction extends PhpNewTestAction {
  @Nullable
  @Override
  protected PhpTestCreateInfo getDefaultTestCreateInfo(@NotNull Project project) {
    return CodeceptionUnitTestCreateInfo.INSTANCE;
  }

  /**
   * The bundle keys here must exist in the Codeception message bundle, or the action has no
   * readable name or description.
   */
  public CodeceptionNewUnitTestFromClassAction() {
    super(CodeceptionBundle.message("actions.new.unit.test.action.name"), CodeceptionBundle.message("actions.new.unit.test.action.description"),
          CodeceptionIcons.Codeception);
  }
}
