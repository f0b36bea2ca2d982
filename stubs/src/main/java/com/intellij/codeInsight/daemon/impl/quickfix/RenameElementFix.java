// Stand-in for the IDE platform's RenameElementFix: a quick fix that gives an element a new name.
package com.intellij.codeInsight.daemon.impl.quickfix;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiNamedElement;

public class RenameElementFix implements LocalQuickFix {
  private final PsiNamedElement myElement;
  private final String myNewName;

  public RenameElementFix(PsiNamedElement element, String newName) {
    myElement = element;
    myNewName = newName;
  }

  @Override
  public String getName() {
    return "Rename to '" + myNewName + "'";
  }

  @Override
  public String getFamilyName() {
    return "Rename element";
  }

  /** Renames the declaration only; references are not searched here. */
  @Override
  public void applyFix(Project project, ProblemDescriptor descriptor) {
    myElement.setName(myNewName);
  }
}
