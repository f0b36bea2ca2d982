/*
 * Supplies the `if / else` label and the template `if ($a){}else{}` for wrapping statements in an
 * if with an else branch; the surrounding logic is inherited.
 */
package com.jetbrains.php.surroundWith;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NonNls;

public class PhpIfElseSurrounder extends PhpControlStatementSurrounder {
  public String getTemplateDescription() {
    return "if / else";
  }

  @NonNls
  protected String getStatementTemplate(final Project project, PsiElement context) {
    return "if ($a){}else{}";
  }
}
