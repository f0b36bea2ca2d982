// Stand-in for the IDE platform's XExpression: the text of an expression the user typed in the debugger.
package com.intellij.xdebugger;

import org.jetbrains.annotations.NotNull;

public interface XExpression {
  @NotNull String getExpression();
}
