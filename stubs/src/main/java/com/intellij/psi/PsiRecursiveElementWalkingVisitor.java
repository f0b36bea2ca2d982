// Stand-in for the IDE platform's PsiRecursiveElementWalkingVisitor: walks the whole subtree and can be stopped.
package com.intellij.psi;

public abstract class PsiRecursiveElementWalkingVisitor extends PsiElementVisitor {
  private boolean myStopped;

  protected PsiRecursiveElementWalkingVisitor() {
  }

  protected PsiRecursiveElementWalkingVisitor(boolean visitAllFileRoots) {
  }

  @Override
  public void visitElement(PsiElement element) {
    for (PsiElement child = element.getFirstChild(); child != null && !myStopped; child = child.getNextSibling()) {
      child.accept(this);
    }
    elementFinished(element);
  }

  protected void elementFinished(PsiElement element) {
  }

  public void stopWalking() {
    myStopped = true;
  }
}
