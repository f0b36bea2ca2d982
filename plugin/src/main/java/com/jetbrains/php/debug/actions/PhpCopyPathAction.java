/*
 * Copies a PHP variable's full access path from the debugger tree to the clipboard without
 * evaluating anything. update shows the item for Xdebug and Zend Debugger values. isEnabled also
 * rejects nodes under a watch. perform passes the node's value to copyFullVariableName, which
 * picks either the evaluation expression or the displayed node name by the same rule as
 * PhpCopyBaseAction.getVariableFullName.
 */
package com.jetbrains.php.debug.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.impl.ui.tree.actions.XDebuggerTreeActionBase;
import com.intellij.xdebugger.impl.ui.tree.nodes.WatchNodeImpl;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl;
import com.jetbrains.php.debug.xdebug.debugger.XdebugValue;
import com.jetbrains.php.debug.zend.debugger.ZendDebuggerValue;

import java.awt.datatransfer.StringSelection;

import javax.swing.tree.TreeNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCopyPathAction extends XDebuggerTreeActionBase {

  /**
   * Walks the parent chain from the node itself to the root, so a node nested at any depth under a
   * watch, or the watch node itself, returns true.
   */
  private static boolean isWatchesNode(@NotNull XValueNodeImpl node) {
    TreeNode entTreeNode = node;
    do {
      if (entTreeNode instanceof WatchNodeImpl) {
        return true;
      }
      entTreeNode = entTreeNode.getParent();
    }
    while (entTreeNode != null);

    return false;
  }

  @Override
  protected boolean isEnabled(@NotNull XValueNodeImpl node, @NotNull AnActionEvent e) {
    if (!super.isEnabled(node, e)) {
      return false;
    }
    // Nodes inside watches are disabled, but update does not check watches, so the item still
    // appears there, greyed out.
    if (isWatchesNode(node)) {
      return false;
    }
    final XValue value = node.getValueContainer();
    return value instanceof ZendDebuggerValue || value instanceof XdebugValue;
  }

  @Override
  protected void perform(XValueNodeImpl node, @NotNull String nodeName, AnActionEvent e) {
    final XValue valueContainer = node.getValueContainer();
    copyFullVariableName(nodeName, valueContainer);
  }

  protected void copyFullVariableName(@NotNull String nodeName, @Nullable XValue valueContainer) {
    if (valueContainer instanceof XdebugValue) {
      XdebugValue value = ((XdebugValue)valueContainer);
      String expression = value.getEvaluationExpression();
      // A parent full name means a nested value, whose expression carries the path; top-level
      // Xdebug values copy the plain node name.
      if (value.myParentFullName != null) {
        CopyPasteManager.getInstance().setContents(new StringSelection(expression));
      } else {
        CopyPasteManager.getInstance().setContents(new StringSelection(nodeName));
      }
    } else if (valueContainer instanceof ZendDebuggerValue) {
      ZendDebuggerValue value = ((ZendDebuggerValue)valueContainer);
      final String expression = value.getEvaluationExpression();
      CopyPasteManager.getInstance().setContents(new StringSelection(expression));
    }
  }

  @Override
  public void update(final AnActionEvent e) {
    super.update(e);
    final XValueNodeImpl node = getSelectedNode(e.getDataContext());
    final Presentation presentation = e.getPresentation();
    if (node != null) {
      final XValue value = node.getValueContainer();
      if (value instanceof ZendDebuggerValue || value instanceof XdebugValue) {
        presentation.setVisible(true);
        return;
      }
    }
    presentation.setEnabledAndVisible(false);
  }
}
