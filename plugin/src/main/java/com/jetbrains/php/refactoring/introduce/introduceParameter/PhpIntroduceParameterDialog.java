package com.jetbrains.php.refactoring.introduce.introduceParameter;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableDialog;

/**
 * The introduce-variable dialog under the extract-parameter title: the new parameter is named and
 * placed the same way.
 */
public class PhpIntroduceParameterDialog extends PhpIntroduceVariableDialog {
  public PhpIntroduceParameterDialog(Project project) {
    super(project);
  }

  @Override
  public String getTitle() {
    return PhpBundle.message("refactoring.extract.parameter.name");
  }
}
