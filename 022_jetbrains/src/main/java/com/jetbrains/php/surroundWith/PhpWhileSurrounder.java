/*
 * Supplies the label `while` and the template `while ($a)\n{ }` for wrapping statements in a while
 * loop; the surrounding itself is inherited.
 */
package com.jetbrains.php.surroundWith;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NonNls;

public class PhpWhileSurrounder extends PhpControlStatementSurrounder {
  public String getTemplateDescription() {
    return "while";
  }

  @NonNls
  protected String getStatementTemplate(final Project project, PsiElement context) {
    return "while ($a)\n{ }";
  }
}
