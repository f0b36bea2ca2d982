/*
 * Supplies the shared behaviour of the PHP copy actions in the debugger tree. Presentation updates
 * run on a background thread. The action is enabled only for Xdebug or Zend Debugger values. It
 * also turns a value into the expression text to copy and puts strings on the system clipboard.
 */
package com.jetbrains.php.debug.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.impl.ui.tree.actions.XDebuggerTreeBackendOnlyActionBase;
import com.jetbrains.php.debug.xdebug.debugger.XdebugValue;
import com.jetbrains.php.debug.zend.debugger.ZendDebuggerValue;

import java.awt.datatransfer.StringSelection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpCopyBaseAction extends XDebuggerTreeBackendOnlyActionBase implements DumbAware {
  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // BGT lets update run on a background thread instead of the event dispatch thread.
    return ActionUpdateThread.BGT;
  }

  @Override
  protected boolean isEnabled(@NotNull XValue value, @NlsSafe String nodeName, @NotNull AnActionEvent e) {
    // Enablement depends only on the value's type; the node name and the event are ignored.
    return isApplicable(value);
  }

  protected boolean isApplicable(@Nullable XValue value) {
    return value instanceof ZendDebuggerValue || value instanceof XdebugValue;
  }

  /**
   * An Xdebug value with a parent full name gives its evaluation expression, and a top-level one
   * gives the node name as shown. A Zend value always gives its evaluation expression, and any
   * other value gives null.
   */
  protected static @Nullable String getVariableFullName(@NotNull XValue value, @NotNull String nodeName) {
    if (value instanceof XdebugValue) {
      XdebugValue xdebugValue = (XdebugValue)value;
      String expression = xdebugValue.getEvaluationExpression();
      if (xdebugValue.myParentFullName != null) {
        return expression;
      }
      else {
        return nodeName;
      }
    }
    else if (value instanceof ZendDebuggerValue) {
      ZendDebuggerValue zendValue = (ZendDebuggerValue)value;
      return zendValue.getEvaluationExpression();
    }
    return null;
  }

  protected void copyInClipboard(@Nullable String message) {
    // A null message leaves the clipboard unchanged.
    if (message != null) {
      CopyPasteManager.getInstance().setContents(new StringSelection(message));
    }
  }
}
