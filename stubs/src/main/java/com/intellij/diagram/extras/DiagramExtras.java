// Stand-in for the IDE platform's DiagramExtras: a diagram's optional features (related-element lists, drag and drop, add action).
package com.intellij.diagram.extras;

import com.intellij.diagram.DiagramElementsProvider;
import com.intellij.diagram.actions.DiagramAddElementAction;
import com.intellij.diagram.extras.providers.DiagramDnDProvider;

public class DiagramExtras<T> {
  public static final DiagramAddElementAction DEFAULT_ADD_HANDLER = new DiagramAddElementAction();

  public DiagramElementsProvider[] getElementsProviders() {
    return new DiagramElementsProvider[0];
  }

  public DiagramDnDProvider<T> getDnDProvider() {
    return null;
  }

  public DiagramAddElementAction getAddElementHandler() {
    return null;
  }
}
