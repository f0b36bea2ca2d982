// Stand-in for the IDE platform's XValueNodeImpl: the debugger tree node that holds one named value.
package com.intellij.xdebugger.impl.ui.tree.nodes;

import com.intellij.xdebugger.frame.XFullValueEvaluator;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.frame.XValueNode;
import com.intellij.xdebugger.frame.presentation.XValuePresentation;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class XValueNodeImpl extends DefaultMutableTreeNode implements XValueNode {
  private final String myName;
  private final XValue myValueContainer;

  public XValueNodeImpl(@Nullable String name, @NotNull XValue value) {
    myName = name;
    myValueContainer = value;
  }

  public @Nullable String getName() {
    return myName;
  }

  public @NotNull XValue getValueContainer() {
    return myValueContainer;
  }

  /** Draws the value in the tree; there is no tree here. */
  @Override
  public void setPresentation(@Nullable Icon icon, @NotNull XValuePresentation presentation, boolean hasChildren) {
  }

  @Override
  public boolean isObsolete() {
    return false;
  }

  /** Shows a link that fetches the whole value; there is no tree here. */
  @Override
  public void setFullValueEvaluator(@NotNull XFullValueEvaluator fullValueEvaluator) {
  }
}
