/*
 * Supplies the template `if ($a)\n{ }` for wrapping statements in an if. The menu label is read
 * from PhpBundle under the key `php.surround.with.if`, and the surrounding itself is inherited.
 */
package com.jetbrains.php.surroundWith;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;

import org.jetbrains.annotations.NonNls;

public class PhpIfSurrounder extends PhpControlStatementSurrounder {
  public String getTemplateDescription() {
    return PhpBundle.message("php.surround.with.if");
  }

  @NonNls
  protected String getStatementTemplate(final Project project, PsiElement context) {
    return "if ($a)\n{ }";
  }
}
