// Stand-in for the IDE platform's PsiTreeElementBase: a structure view node over a PSI element.
package com.intellij.ide.structureView.impl.common;

import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.psi.PsiElement;

import java.util.Collection;

import javax.swing.Icon;

public abstract class PsiTreeElementBase<T extends PsiElement> implements StructureViewTreeElement {
  private final T myElement;

  protected PsiTreeElementBase(T psiElement) {
    myElement = psiElement;
  }

  /** The element, or null once it is no longer valid. */
  public T getElement() {
    return myElement != null && myElement.isValid() ? myElement : null;
  }

  @Override
  public Object getValue() {
    return getElement();
  }

  public abstract Collection<StructureViewTreeElement> getChildrenBase();

  public abstract String getPresentableText();

  public Icon getIcon(boolean open) {
    return null;
  }

  /** The node's text and icon as the subclass gives them. */
  @Override
  public com.intellij.navigation.ItemPresentation getPresentation() {
    return new com.intellij.navigation.ItemPresentation() {
      @Override
      public String getPresentableText() {
        return PsiTreeElementBase.this.getPresentableText();
      }

      @Override
      public Icon getIcon(boolean open) {
        return PsiTreeElementBase.this.getIcon(open);
      }
    };
  }

  @Override
  public StructureViewTreeElement[] getChildren() {
    return getChildrenBase().toArray(new StructureViewTreeElement[0]);
  }
}
