/*
 * Answers refactoring name checks for PHP by passing keyword and identifier tests to PhpLangUtil;
 * the project argument is not used.
 */
package com.jetbrains.php.lang;

import com.intellij.lang.refactoring.NamesValidator;
import com.intellij.openapi.project.Project;

public class PhpNamesValidator implements NamesValidator {
  public boolean isKeyword(String name, Project project) {
    return PhpLangUtil.isPhpReservedKeyword(name);
  }

  public boolean isIdentifier(String name, Project project) {
    return PhpLangUtil.isPhpIdentifier(name);
  }
}
