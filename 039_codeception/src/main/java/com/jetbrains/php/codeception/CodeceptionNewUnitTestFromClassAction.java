/*
 * Action that creates a Codeception unit test from a class. It reuses the generic PHP new-test
 * action but always starts from Codeception's test-creation info and shows Codeception's name,
 * description and icon.
 */
package com.jetbrains.php.codeception;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.phpunit.codeGeneration.PhpNewTestAction;
import com.jetbrains.php.testFramework.PhpTestCreateInfo;

import icons.CodeceptionIcons;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class CodeceptionNewUnitTestFromClassAction extends PhpNewTestAction {
  @Override
  protected @NotNull PhpTestCreateInfo getDefaultTestCreateInfo(@NotNull Project project,
                                                                @Nullable VirtualFile locationContext) {
    // The same info is returned for every project and location.
    return CodeceptionUnitTestCreateInfo.INSTANCE;
  }

  CodeceptionNewUnitTestFromClassAction() {
    super(CodeceptionBundle.messagePointer("actions.new.unit.test.action.name"),
          CodeceptionBundle.messagePointer("actions.new.unit.test.action.description"),
          CodeceptionIcons.Codeception);
  }
}
