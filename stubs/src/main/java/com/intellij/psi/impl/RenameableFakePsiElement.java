// Stand-in for the IDE platform's RenameableFakePsiElement: a named fake element under a given parent, with a kind
// name and an icon for presentation.
package com.intellij.psi.impl;

import com.intellij.psi.PsiElement;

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

  public abstract String getTypeName();

  public abstract Icon getIcon();

  @Override
  public Icon getIcon(int flags) {
    return getIcon();
  }
}
