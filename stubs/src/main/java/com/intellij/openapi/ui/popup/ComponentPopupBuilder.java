// Stand-in for the IDE platform's ComponentPopupBuilder: builds a popup around a component (never shown here).
package com.intellij.openapi.ui.popup;

public class ComponentPopupBuilder {
  public ComponentPopupBuilder setTitle(String title) {
    return this;
  }

  public ComponentPopupBuilder setCancelKeyEnabled(boolean enabled) {
    return this;
  }

  public ComponentPopupBuilder setCancelOnClickOutside(boolean cancel) {
    return this;
  }

  public ComponentPopupBuilder setMovable(boolean movable) {
    return this;
  }

  public ComponentPopupBuilder setResizable(boolean resizable) {
    return this;
  }

  public ComponentPopupBuilder setDimensionServiceKey(com.intellij.openapi.project.Project project, String key, boolean useForXYLocation) {
    return this;
  }

  public ComponentPopupBuilder setMinSize(java.awt.Dimension minSize) {
    return this;
  }

  public ComponentPopupBuilder setCancelButton(com.intellij.openapi.ui.popup.util.MinimizeButton button) {
    return this;
  }

  /** The popup is never shown here, so the listener is never told anything. */
  public ComponentPopupBuilder addListener(JBPopupListener listener) {
    return this;
  }

  public JBPopup createPopup() {
    return dataContext -> {
    };
  }
}
