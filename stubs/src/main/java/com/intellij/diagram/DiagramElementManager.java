// Stand-in for the IDE platform's DiagramElementManager: what a diagram element looks like and which elements become nodes.
package com.intellij.diagram;

import com.intellij.diagram.presentation.DiagramState;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.ui.SimpleColoredText;

import java.util.Collection;

public interface DiagramElementManager<T> {
  boolean isAcceptableAsNode(Object element);

  T findInDataContext(DataContext context);

  Collection<T> findElementsInDataContext(DataContext context);

  Object[] getNodeItems(T parent);

  String getElementTitle(T element);

  SimpleColoredText getItemName(Object element, DiagramState presentation);

  SimpleColoredText getItemType(Object element);

  String getNodeTooltip(T element);

  void setUmlProvider(DiagramProvider<T> provider);
}
