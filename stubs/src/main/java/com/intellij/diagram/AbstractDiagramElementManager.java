// Stand-in for the IDE platform's AbstractDiagramElementManager: an element manager with defaults.
package com.intellij.diagram;

import com.intellij.diagram.presentation.DiagramState;
import com.intellij.openapi.actionSystem.DataContext;

import java.util.Collection;
import java.util.Collections;

/**
 * Stores its provider and gives fixed defaults: at most one element from a data context, no node
 * items or tooltip.
 */
public abstract class AbstractDiagramElementManager<T> implements DiagramElementManager<T> {
  private DiagramProvider<T> myProvider;

  @Override
  public void setUmlProvider(DiagramProvider<T> provider) {
    myProvider = provider;
  }

  public DiagramProvider<T> getUmlProvider() {
    return myProvider;
  }

  @Override
  public Collection<T> findElementsInDataContext(DataContext context) {
    T element = findInDataContext(context);
    return element == null ? Collections.emptyList() : Collections.singletonList(element);
  }

  @Override
  public Object[] getNodeItems(T parent) {
    return new Object[0];
  }

  public boolean canCollapse(T element) {
    return false;
  }

  public boolean isContainerFor(T parent, T child) {
    return false;
  }

  @Override
  public String getNodeTooltip(T element) {
    return null;
  }

  /** The editor tab title of a diagram: by default the element's title. */
  public String getEditorTitle(T element, DiagramState presentation, Collection<T> additionalElements) {
    return getElementTitle(element);
  }
}
