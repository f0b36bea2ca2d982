/*
 * Supplies the copy-value-as submenu with print_r, var_export and json_encode variants. update
 * shows the group only for Xdebug and Zend Debugger values, and the first such update builds the
 * child actions. getChildren returns whatever array is current, so it is empty until an applicable
 * node has been selected.
 */
package com.jetbrains.php.debug.actions;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.impl.ui.tree.actions.XDebuggerTreeActionBase;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.xdebug.debugger.XdebugValue;
import com.jetbrains.php.debug.zend.debugger.ZendDebuggerValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Copy value as action group
 */
public class PhpCopyValueAsGroup extends ActionGroup {

  private static final String PRINT_R = "print_r";
  /**
   * Menu texts double the underscore because IntelliJ action text treats a single underscore as a
   * mnemonic marker, and a doubled one shows a literal underscore.
   */
  private static final String PRINT_R_TEXT = "print__r";
  private static final String VAR_EXPORT = "var_export";
  private static final String VAR_EXPORT_TEXT = "var__export";

  /**
   * Volatile, so an array replaced in update is seen by threads that later call getChildren.
   */
  private volatile AnAction[] myChildren;

  public PhpCopyValueAsGroup() {
    // The true argument makes the group open as a popup submenu.
    super(PhpBundle.message("debug.action.copy.value.as.text"), true);
    myChildren = AnAction.EMPTY_ARRAY;
  }

  @Override
  public void update(AnActionEvent e) {
    super.update(e);
    XValueNodeImpl node = XDebuggerTreeActionBase.getSelectedNode(e.getDataContext());
    if (node != null && isApplicable(node.getValueContainer())) {
      if (myChildren.length == 0) { // initialize array only as needed (on demand)
        myChildren = new AnAction[]{
          new PhpCopyAsBaseAction(PRINT_R, PRINT_R_TEXT),
          new PhpCopyAsBaseAction(VAR_EXPORT, VAR_EXPORT_TEXT),
          new PhpCopyAsJsonAction()
        };
      }
      e.getPresentation().setEnabledAndVisible(true);
    }
    else {
      e.getPresentation().setEnabledAndVisible(false);
    }
  }

  private static boolean isApplicable(@Nullable final XValue value) {
    return value instanceof ZendDebuggerValue || value instanceof XdebugValue;
  }

  @NotNull
  @Override
  public AnAction[] getChildren(@Nullable AnActionEvent e) {
    return myChildren;
  }

  private static class PhpCopyAsJsonAction extends PhpCopyAsBaseAction {

    private static final String TEXT = "json__encode";
    private static final String JSON = "json_encode";

    public PhpCopyAsJsonAction() {
      super(JSON, TEXT);
    }

    @Override
    @NotNull
    protected String wrapExpressionIntoFunction(@NotNull final String fullName) {
      // json_encode always returns its result, so no second argument is added; $a becomes
      // json_encode($a).
      return getFunctionName() + "(" + fullName + ")";
    }
  }
}
