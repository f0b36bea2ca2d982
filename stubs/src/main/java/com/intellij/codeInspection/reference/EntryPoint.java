// Stand-in for the IDE platform's EntryPoint: tells dead-code analysis which elements count as used.
package com.intellij.codeInspection.reference;

import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.psi.PsiElement;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public abstract class EntryPoint implements Cloneable {
  @Override
  public EntryPoint clone() throws CloneNotSupportedException {
    return (EntryPoint)super.clone();
  }

  public abstract @NotNull String getDisplayName();

  public abstract boolean isEntryPoint(@NotNull RefElement refElement, @NotNull PsiElement psiElement);

  public abstract boolean isEntryPoint(@NotNull PsiElement psiElement);

  public abstract boolean isSelected();

  public abstract void setSelected(boolean selected);

  public abstract void readExternal(Element element) throws InvalidDataException;

  public abstract void writeExternal(Element element) throws WriteExternalException;
}
