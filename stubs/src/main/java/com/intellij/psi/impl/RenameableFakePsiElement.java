// Stand-in for the IDE platform's RenameableFakePsiElement: a named fake element under a given parent, with a kind
// name and an icon for presentation.
package com.intellij.psi.impl;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import javax.swing.Icon;

public abstract class RenameableFakePsiElement extends FakePsiElement {
  private final PsiElement myParent;

  protected RenameableFakePsiElement(PsiElement parent) {
    myParent = parent;
  }

  @Override
  public PsiElement getParent() {
    return myParent;
  }

  @Override
  public PsiFile getContainingFile() {
    return myParent.getContainingFile();
  }

  public abstract String getTypeName();

  public abstract Icon getIcon();

  @Override
  public Icon getIcon(int flags) {
    return getIcon();
  }
}
