// Stand-in for the IDE platform's XDebuggerTreeNodeHyperlink: a link shown after a debugger tree node's
// text, acting when clicked.
package com.intellij.xdebugger.frame;

import java.awt.event.MouseEvent;

public abstract class XDebuggerTreeNodeHyperlink {
  private final String myLinkText;

  protected XDebuggerTreeNodeHyperlink(String linkText) {
    myLinkText = linkText;
  }

  public String getLinkText() {
    return myLinkText;
  }

  public abstract void onClick(MouseEvent event);

  /** How the link is drawn. */
  public com.intellij.ui.SimpleTextAttributes getTextAttributes() {
    return com.intellij.ui.SimpleTextAttributes.LINK_ATTRIBUTES;
  }
}
