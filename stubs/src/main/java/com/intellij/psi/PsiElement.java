// Stand-in for the IDE platform's PsiElement: a node of a program structure tree.
package com.intellij.psi;

import com.intellij.openapi.project.Project;

public interface PsiElement {
  Project getProject();

  boolean isValid();

  void accept(PsiElementVisitor visitor);

  void acceptChildren(PsiElementVisitor visitor);
}
