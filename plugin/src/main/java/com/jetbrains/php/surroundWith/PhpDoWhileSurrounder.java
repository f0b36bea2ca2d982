/*
 * Supplies the `do / while` label and the template `do{}while($a);`, leaving the actual
 * surrounding to the inherited PhpControlStatementSurrounder.
 */
package com.jetbrains.php.surroundWith;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

public class PhpDoWhileSurrounder extends PhpControlStatementSurrounder {
  protected String getStatementTemplate(final Project project, PsiElement context) {
    return "do{}while($a);";
  }

  public String getTemplateDescription() {
    return "do / while";
  }
}
