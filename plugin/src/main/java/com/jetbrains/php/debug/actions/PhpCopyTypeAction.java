/*
 * Copies the PHP type of the selected debugger value to the clipboard as text. It applies to any
 * PhpNavigatableValue, not only Xdebug and Zend Debugger values, and update sets both enabled and
 * visible state from the same isEnabled check.
 */
package com.jetbrains.php.debug.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.impl.ui.tree.actions.XDebuggerTreeActionBase;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl;
import com.jetbrains.php.debug.common.PhpNavigatableValue;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.awt.datatransfer.StringSelection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Copy type to clipboard
 */
public class PhpCopyTypeAction extends XDebuggerTreeActionBase {
  @Override
  public void update(AnActionEvent e) {
    super.update(e);
    XValueNodeImpl node = getSelectedNode(e.getDataContext());
    e.getPresentation().setEnabledAndVisible(node != null && isEnabled(node, e));
  }

  @Override
  protected boolean isEnabled(@NotNull XValueNodeImpl node, @NotNull AnActionEvent e) {
    // super.isEnabled is not called, so the value's type is the only condition.
    XValue value = node.getValueContainer();

    return value instanceof PhpNavigatableValue;
  }

  @Override
  protected void perform(XValueNodeImpl node, @NotNull String nodeName, AnActionEvent e) {
    final XValue valueContainer = node.getValueContainer();
    copyType(valueContainer);
  }

  protected void copyType(@Nullable XValue valueContainer) {
    if (valueContainer instanceof PhpNavigatableValue) {
      final PhpType phpType = ((PhpNavigatableValue)valueContainer).getType();
      // The clipboard gets the toString form of the PhpType.
      CopyPasteManager.getInstance().setContents(new StringSelection(phpType.toString()));
    }
  }
}
