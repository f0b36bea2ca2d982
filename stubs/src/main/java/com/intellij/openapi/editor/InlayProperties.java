// Stand-in for the IDE platform's InlayProperties: where and how a block inlay is placed.
package com.intellij.openapi.editor;

public class InlayProperties {
  private boolean myShowAbove;

  public InlayProperties showAbove(boolean showAbove) {
    myShowAbove = showAbove;
    return this;
  }

  public boolean isShownAbove() {
    return myShowAbove;
  }
}
