// Stand-in for the IDE platform's debugger XCompositeNode: a node of the variables tree that receives its children.
package com.intellij.xdebugger.frame;

import com.intellij.ui.SimpleTextAttributes;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public interface XCompositeNode {
  /** @param last whether no more children follow */
  void addChildren(@NotNull XValueChildrenList children, boolean last);

  /** Shows an error in place of the children; nothing is shown without the IDE. */
  default void setErrorMessage(@NotNull String errorMessage) {
  }

  default void setErrorMessage(@NotNull String errorMessage, @Nullable XDebuggerTreeNodeHyperlink link) {
  }

  /** Shows a message in place of the children; nothing is shown without the IDE. */
  default void setMessage(@NotNull String message, @Nullable Icon icon, @NotNull SimpleTextAttributes attributes,
                          @Nullable XDebuggerTreeNodeHyperlink link) {
  }
}
