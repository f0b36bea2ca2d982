/*
 * Action that creates a Codeception Cest test for a class. It reuses the generic PHP new-test
 * action and only supplies the Cest create info, plus a name and description from the message
 * bundle and the Codeception icon.
 */
package com.jetbrains.php.codeception;

import com.jetbrains.php.phpunit.codeGeneration.PhpNewTestAction;
import com.jetbrains.php.testFramework.PhpTestCreateInfo;

import icons.CodeceptionIcons;

import org.jetbrains.annotations.Nullable;

public class CodeceptionNewCestTestFromClassAction extends PhpNewTestAction {
  @Nullable
  @Override
  protected PhpTestCreateInfo getDefaultTestCreateInfo() {
    // Always returns the shared Cest singleton, so this override never yields null.
    return CodeceptionCestTestCreateInfo.INSTANCE;
  }

  public CodeceptionNewCestTestFromClassAction() {
    super(CodeceptionBundle.message("actions.new.cest.test.action.name"),
          CodeceptionBundle.message("actions.new.cest.test.action.description"),
          CodeceptionIcons.Codeception);
  }
}
