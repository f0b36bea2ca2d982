/*
 * Supplies the while surround: a template with the placeholder condition $a and an empty braced
 * body, built without reading the selection.
 */
package com.jetbrains.php.surroundWith;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NonNls;

public class PhpWhileSurrounder extends PhpControlStatementSurrounder {
  @Override
  public String getTemplateDescription() {
    return "while";
  }

  @Override
  @NonNls
  protected String getStatementTemplate(Project project, PsiElement[] elements) {
    return "while ($a)\n{ }";
  }
}
