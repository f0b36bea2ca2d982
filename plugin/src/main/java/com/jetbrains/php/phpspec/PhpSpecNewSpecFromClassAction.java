/*
 * Editor action that creates a new PhpSpec specification from a class, reusing the generic
 * new-test action with PhpSpec's name, description, icon and its create-info as the default for
 * each project.
 */
package com.jetbrains.php.phpspec;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.phpunit.codeGeneration.PhpNewTestAction;
import com.jetbrains.php.testFramework.PhpTestCreateInfo;

import icons.PhpspecIcons;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSpecNewSpecFromClassAction extends PhpNewTestAction {
  @Nullable
  @Override
  protected PhpTestCreateInfo getDefaultTestCreateInfo(@NotNull Project project) {
    // Every project gets the same shared PhpSpec create-info instance.
    return PhpSpecTestCreateInfo.INSTANCE;
  }

  public PhpSpecNewSpecFromClassAction() {
    super(PhpSpecBundle.message("actions.new.phpspec.class.action.name"),
          PhpSpecBundle.message("actions.new.phpspec.class.action.description"), PhpspecIcons.Phpspec);
  }
}
