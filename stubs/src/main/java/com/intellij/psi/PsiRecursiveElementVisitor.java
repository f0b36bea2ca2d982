// Stand-in for the IDE platform's PsiRecursiveElementVisitor: visits an element and, by default, all below it.
package com.intellij.psi;

public abstract class PsiRecursiveElementVisitor extends PsiElementVisitor {
  @Override
  public void visitElement(PsiElement element) {
    element.acceptChildren(this);
  }
}
