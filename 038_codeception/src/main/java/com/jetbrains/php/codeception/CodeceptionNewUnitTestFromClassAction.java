/*
 * Action that creates a Codeception unit test for a class. It reuses the generic PHP new-test
 * action and only supplies the unit create info, plus a name and description from the message
 * bundle and the Codeception icon.
 */
package com.jetbrains.php.codeception;

import com.jetbrains.php.phpunit.codeGeneration.PhpNewTestAction;
import com.jetbrains.php.testFramework.PhpTestCreateInfo;

import icons.CodeceptionIcons;

import org.jetbrains.annotations.Nullable;

public class CodeceptionNewUnitTestFromClassAction extends PhpNewTestAction {
  @Nullable
  @Override
  protected PhpTestCreateInfo getDefaultTestCreateInfo() {
    // Always returns the shared unit singleton, so this override never yields null.
    return CodeceptionUnitTestCreateInfo.INSTANCE;
  }

  public CodeceptionNewUnitTestFromClassAction() {
    super(CodeceptionBundle.message("actions.new.unit.test.action.name"),
          CodeceptionBundle.message("actions.new.unit.test.action.description"),
          CodeceptionIcons.Codeception);
  }
}
