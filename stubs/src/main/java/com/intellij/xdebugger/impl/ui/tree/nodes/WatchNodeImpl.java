// Stand-in for the IDE platform's WatchNodeImpl: a debugger tree node for a watch expression the user added.
package com.intellij.xdebugger.impl.ui.tree.nodes;

import com.intellij.xdebugger.frame.XValue;
import org.jetbrains.annotations.NotNull;

public class WatchNodeImpl extends XValueNodeImpl {
  public WatchNodeImpl(@NotNull String expression, @NotNull XValue value) {
    super(expression, value);
  }
}
