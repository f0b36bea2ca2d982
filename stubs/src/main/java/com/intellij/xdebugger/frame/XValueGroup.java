// Stand-in for the IDE platform's debugger XValueGroup: a named group of values in the variables tree.
package com.intellij.xdebugger.frame;

import org.jetbrains.annotations.NotNull;

public abstract class XValueGroup {
  private final String myName;

  protected XValueGroup(@NotNull String name) {
    myName = name;
  }

  public @NotNull String getName() {
    return myName;
  }

  /** Whether the group opens by itself when shown. */
  public boolean isAutoExpand() {
    return false;
  }

  /** Whether the group keeps its open or closed state from one stop to the next. */
  public boolean isRestoreExpansion() {
    return false;
  }

  public void computeChildren(@NotNull XCompositeNode node) {
    node.addChildren(XValueChildrenList.EMPTY, true);
  }
}
