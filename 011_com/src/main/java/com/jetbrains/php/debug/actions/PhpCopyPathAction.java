/*
 * Copies the selected debugger variable's full path to the clipboard, using the same rules as
 * PhpCopyBaseAction.getVariableFullName. It does not extend that class, so it repeats the
 * enablement check and the clipboard handling itself.
 */
package com.jetbrains.php.debug.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.frame.XValueContainer;
import com.intellij.xdebugger.impl.ui.tree.actions.XDebuggerTreeBackendOnlyActionBase;
import com.jetbrains.php.debug.xdebug.debugger.XdebugValue;
import com.jetbrains.php.debug.zend.debugger.ZendDebuggerValue;

import java.awt.datatransfer.StringSelection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCopyPathAction extends XDebuggerTreeBackendOnlyActionBase implements DumbAware {

  @Override
  protected boolean isEnabled(@NotNull XValue value, @NlsSafe String nodeName, @NotNull AnActionEvent e) {
    // Enabled only for Xdebug and Zend Debugger values, so perform never receives another kind of
    // value through this action.
    return value instanceof ZendDebuggerValue || value instanceof XdebugValue;
  }

  @Override
  protected void perform(@NotNull XValue value,
                         @NotNull @NlsSafe String nodeName,
                         @NotNull AnActionEvent e) {
    copyFullVariableName(nodeName, value);
  }

  protected void copyFullVariableName(@NotNull String nodeName, @Nullable XValueContainer valueContainer) {
    // A nested Xdebug value copies its evaluation expression, and a top-level one copies the
    // visible node name instead.
    if (valueContainer instanceof XdebugValue) {
      XdebugValue xdebugValue = (XdebugValue)valueContainer;
      String expression = xdebugValue.getEvaluationExpression();
      if (xdebugValue.myParentFullName != null) {
        CopyPasteManager.getInstance().setContents(new StringSelection(expression));
      }
      else {
        CopyPasteManager.getInstance().setContents(new StringSelection(nodeName));
      }
    }
    else if (valueContainer instanceof ZendDebuggerValue) {
      ZendDebuggerValue zendValue = (ZendDebuggerValue)valueContainer;
      String expression = zendValue.getEvaluationExpression();
      CopyPasteManager.getInstance().setContents(new StringSelection(expression));
    }
  }
  
  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // Updates run on a background thread.
    return ActionUpdateThread.BGT;
  }
}
