package com.jetbrains.php.lang.psi.visitors;

import com.intellij.psi.PsiElement;

/**
 * A PHP visitor that goes down into the children of every element it visits, unless an override stops it.
 */
public abstract class PhpRecursiveElementVisitor extends PhpElementVisitor {
  @Override
  public void visitElement(PsiElement element) {
    element.acceptChildren(this);
  }
}
