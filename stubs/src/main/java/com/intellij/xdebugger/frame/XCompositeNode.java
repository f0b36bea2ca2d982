// Stand-in for the IDE platform's debugger XCompositeNode: a node of the variables tree that receives its children.
package com.intellij.xdebugger.frame;

import org.jetbrains.annotations.NotNull;

public interface XCompositeNode {
  /** @param last whether no more children follow */
  void addChildren(@NotNull XValueChildrenList children, boolean last);
}
