// Stand-in for the IDE platform's PsiRecursiveElementVisitor: a visitor that goes down into every child.
package com.intellij.psi;

public abstract class PsiRecursiveElementVisitor extends PsiElementVisitor {
  protected PsiRecursiveElementVisitor() {
  }

  protected PsiRecursiveElementVisitor(boolean visitAllFileRoots) {
  }

  @Override
  public void visitElement(PsiElement element) {
    element.acceptChildren(this);
  }
}
