package com.jetbrains.php.architecture.complexityMetrics;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

/**
 * A PHP visitor that walks the whole subtree of the element it is given, telling
 * {@link #elementFinished} when the children of an element are done, until {@link #stopWalking} is called.
 */
public abstract class PhpRecursiveElementWalkingVisitor extends PhpElementVisitor {
  private boolean myStopped;

  @Override
  public void visitElement(@NotNull PsiElement element) {
    for (PsiElement child = element.getFirstChild(); child != null && !myStopped; child = child.getNextSibling()) {
      child.accept(this);
    }
    elementFinished(element);
  }

  public void elementFinished(@NotNull PsiElement element) {
  }

  public void stopWalking() {
    myStopped = true;
  }
}
