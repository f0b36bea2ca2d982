// Stand-in for the IDE platform's debugger XInlineDebuggerDataCallback: receives the places where a value is shown inline in the editor.
package com.intellij.xdebugger.frame;

import com.intellij.xdebugger.XSourcePosition;
import org.jetbrains.annotations.NotNull;

public abstract class XInlineDebuggerDataCallback {
  public abstract void computed(@NotNull XSourcePosition position);
}
