/*
 * Copies the PHP type of the selected debugger value to the clipboard as text. The action is
 * enabled only for PhpNavigatableValue nodes, and the copied text is the type's string form.
 */
package com.jetbrains.php.debug.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.frame.XValueContainer;
import com.intellij.xdebugger.impl.ui.tree.actions.XDebuggerTreeBackendOnlyActionBase;
import com.jetbrains.php.debug.common.PhpNavigatableValue;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.awt.datatransfer.StringSelection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCopyTypeAction extends XDebuggerTreeBackendOnlyActionBase {

  @Override
  protected boolean isEnabled(@NotNull XValue value, @NlsSafe String nodeName, @NotNull AnActionEvent e) {
    // Only values that carry a PhpType enable the action.
    return value instanceof PhpNavigatableValue;
  }

  @Override
  protected void perform(@NotNull XValue value,
                         @NotNull @NlsSafe String nodeName,
                         @NotNull AnActionEvent e) {
    copyType(value);
  }

  protected void copyType(@Nullable XValueContainer valueContainer) {
    // Containers that are not PhpNavigatableValue copy nothing, and the clipboard stays unchanged.
    if (valueContainer instanceof PhpNavigatableValue) {
      PhpNavigatableValue navigatableValue = (PhpNavigatableValue)valueContainer;
      PhpType type = navigatableValue.getType();
      // The text copied is whatever PhpType.toString produces.
      CopyPasteManager.getInstance().setContents(new StringSelection(type.toString()));
    }
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // Updates run on a background thread.
    return ActionUpdateThread.BGT;
  }
}
