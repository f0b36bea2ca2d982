// Stand-in for the IDE platform's XValueNode: the tree node that shows one debugger value.
package com.intellij.xdebugger.frame;

import com.intellij.xdebugger.frame.presentation.XValuePresentation;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public interface XValueNode {
  void setPresentation(@Nullable Icon icon, @NotNull XValuePresentation presentation, boolean hasChildren);

  /** Whether the node is no longer shown, so work for it may stop. */
  boolean isObsolete();

  void setFullValueEvaluator(@NotNull XFullValueEvaluator fullValueEvaluator);
}
