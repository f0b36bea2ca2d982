// Stand-in for the IDE platform's PsiDiagramNode: a diagram node for a PSI element (compared by element).
package com.intellij.diagram;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.Objects;

public class PsiDiagramNode<T extends PsiElement> implements DiagramNode<T> {
  /**
   * Holds the element itself, whereas the platform's class keeps a smart pointer to it.
   */
  private final T myElement;
  private final DiagramProvider<T> myProvider;

  public PsiDiagramNode(T element, @NotNull DiagramProvider<T> provider) {
    myElement = element;
    myProvider = provider;
  }

  public T getElement() {
    return myElement;
  }

  @Override
  public @NotNull T getIdentifyingElement() {
    return myElement;
  }

  @Override
  public @NotNull DiagramProvider<T> getProvider() {
    return myProvider;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PsiDiagramNode && Objects.equals(myElement, ((PsiDiagramNode<?>)o).myElement);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(myElement);
  }
}
