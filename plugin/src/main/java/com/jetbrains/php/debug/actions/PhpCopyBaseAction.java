/*
 * Base for debugger-tree actions that copy data about a PHP variable node, limited to Xdebug and
 * Zend Debugger values. isApplicable drives both isEnabled and the visibility set in update, and
 * subclasses may widen or narrow it. getVariableFullName gives the expression that names a node,
 * and copyInClipboard places text on the system clipboard.
 */
package com.jetbrains.php.debug.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.impl.ui.tree.actions.XDebuggerTreeActionBase;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl;
import com.jetbrains.php.debug.xdebug.debugger.XdebugValue;
import com.jetbrains.php.debug.zend.debugger.ZendDebuggerValue;

import java.awt.datatransfer.StringSelection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpCopyBaseAction extends XDebuggerTreeActionBase {

  @Override
  protected boolean isEnabled(@NotNull XValueNodeImpl node, @NotNull AnActionEvent e) {
    if (!super.isEnabled(node, e)) {
      return false;
    }
    final XValue value = node.getValueContainer();
    return isApplicable(value);
  }

  protected boolean isApplicable(@Nullable final XValue value) {
    return value instanceof ZendDebuggerValue || value instanceof XdebugValue;
  }

  @Nullable
  protected static String getVariableFullName(@NotNull XValueNodeImpl node, @NotNull String nodeName) {
    final XValue valueContainer = node.getValueContainer();
    if (valueContainer instanceof XdebugValue) {
      XdebugValue value = ((XdebugValue)valueContainer);
      String expression = value.getEvaluationExpression();
      // An Xdebug value that records a parent full name uses its evaluation expression, such as
      // $obj->field; a top-level value falls back to the node name shown in the tree.
      if (value.myParentFullName != null) {
        return expression;
      }
      return nodeName;
    } else if (valueContainer instanceof ZendDebuggerValue) {
      ZendDebuggerValue value = ((ZendDebuggerValue)valueContainer);
      return value.getEvaluationExpression();
    }
    // Null for any other value type; PhpCopyAsBaseAction treats null like an empty name and shows
    // an error.
    return null;
  }

  protected void copyInClipboard(@Nullable final String text) {
    // Null text leaves the clipboard unchanged.
    if (text != null) {
      CopyPasteManager.getInstance().setContents(new StringSelection(text));
    }
  }

  @Override
  public void update(final AnActionEvent e) {
    super.update(e);
    final XValueNodeImpl node = getSelectedNode(e.getDataContext());
    final Presentation presentation = e.getPresentation();
    if (node != null) {
      final XValue value = node.getValueContainer();
      if (isApplicable(value)) {
        // Only visibility is set here; the enabled state stays as super.update left it.
        presentation.setVisible(true);
        return;
      }
    }
    presentation.setEnabledAndVisible(false);
  }
}
