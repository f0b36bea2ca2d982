// Stand-in for the IDE platform's debugger XValue: a value shown in the debugger's variables tree.
package com.intellij.xdebugger.frame;

import com.intellij.util.ThreeState;
import org.jetbrains.annotations.NotNull;

public abstract class XValue {
  /** Where the value is declared; none by default. */
  public void computeSourcePosition(@NotNull XNavigatable navigatable) {
    navigatable.setSourcePosition(null);
  }

  /** Whether the value is shown inline in the editor, and where. */
  public @NotNull ThreeState computeInlineDebuggerData(@NotNull XInlineDebuggerDataCallback callback) {
    return ThreeState.UNSURE;
  }
}
