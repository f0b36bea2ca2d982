// Stand-in for the IDE platform's debugger XValue: a value shown in the debugger's variables tree.
package com.intellij.xdebugger.frame;

import com.intellij.util.ThreeState;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XValue {
  /** Fills the node with the value's text, type and icon; a plain value shows nothing. */
  public void computePresentation(@NotNull XValueNode node, @NotNull XValuePlace place) {
  }

  /** Adds the value's children to the node; none by default. */
  public void computeChildren(@NotNull XCompositeNode node) {
    node.addChildren(XValueChildrenList.EMPTY, true);
  }

  /** How the value is edited; null when it can't be. */
  public @Nullable XValueModifier getModifier() {
    return null;
  }

  /** The expression that yields this value again, e.g. for a watch; none by default. */
  public @Nullable String getEvaluationExpression() {
    return null;
  }

  /** Where the value is declared; none by default. */
  public void computeSourcePosition(@NotNull XNavigatable navigatable) {
    navigatable.setSourcePosition(null);
  }

  /** Whether the value is shown inline in the editor, and where. */
  public @NotNull ThreeState computeInlineDebuggerData(@NotNull XInlineDebuggerDataCallback callback) {
    return ThreeState.UNSURE;
  }
}
