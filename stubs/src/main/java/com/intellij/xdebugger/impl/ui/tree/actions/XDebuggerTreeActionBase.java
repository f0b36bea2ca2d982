// Stand-in for the IDE platform's XDebuggerTreeActionBase: an action on the value node selected in the debugger tree.
package com.intellij.xdebugger.impl.ui.tree.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XDebuggerTreeActionBase extends AnAction {
  /** The selected node of the debugger tree, as the tree hands it to actions. */
  public static final DataKey<XValueNodeImpl> SELECTED_NODE = DataKey.create("xdebugger.tree.selected.node");

  public static @Nullable XValueNodeImpl getSelectedNode(@NotNull DataContext dataContext) {
    return SELECTED_NODE.getData(dataContext);
  }

  @Override
  public void update(AnActionEvent e) {
    XValueNodeImpl node = getSelectedNode(e.getDataContext());
    e.getPresentation().setEnabled(node != null && isEnabled(node, e));
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    XValueNodeImpl node = getSelectedNode(e.getDataContext());
    if (node != null && node.getName() != null) perform(node, node.getName(), e);
  }

  /** Whether the action applies to the node: any named node by default. */
  protected boolean isEnabled(@NotNull XValueNodeImpl node, @NotNull AnActionEvent e) {
    return node.getName() != null;
  }

  protected abstract void perform(XValueNodeImpl node, @NotNull String nodeName, AnActionEvent e);
}
