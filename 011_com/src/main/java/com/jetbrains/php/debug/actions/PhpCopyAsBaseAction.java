/*
 * Adds a debugger-tree action that asks the running PHP debug session to call a configured
 * function on the selected variable and copies the string result to the clipboard. On each update,
 * the menu label is replaced with the text given to the constructor. When the action runs, it gets
 * the project and the session from the event and checks that the session's evaluator is a
 * PhpEvaluator. It then takes the variable's full expression from getVariableFullName and wraps it
 * in the function call. The result arrives asynchronously: a success copies the text, and an error
 * shows a dialog on the UI thread.
 */
package com.jetbrains.php.debug.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.XValue;
import com.intellij.xdebugger.impl.ui.DebuggerUIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.TypeInfo;
import com.jetbrains.php.debug.common.PhpEvaluationResultProcessor;
import com.jetbrains.php.debug.common.PhpEvaluator;
import com.jetbrains.php.debug.common.PhpNavigatableValue;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpCopyAsBaseAction extends PhpCopyBaseAction {
  private static final Logger LOG = Logger.getInstance(PhpCopyAsBaseAction.class);
  /**
   * Function name placed before the parenthesis in wrapExpressionIntoFunction and inserted into
   * the error title and the failure message.
   */
  private final @NlsSafe @NotNull String myFunctionName;
  /**
   * Label written into the presentation on every update.
   */
  private final @NlsSafe @NotNull String myText;

  public PhpCopyAsBaseAction(@NlsSafe @NotNull String functionName, @NotNull @NlsSafe String text) {
    this.myFunctionName = functionName;
    myText = text;
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    // The base update runs first, and only the label is replaced afterwards.
    super.update(e);
    e.getPresentation().setText(getPresentationText());
  }

  @Override
  protected void perform(@NotNull XValue value,
                         @NotNull String nodeName,
                         @NotNull AnActionEvent e) {
    final Project project = e.getProject();
    // Without a project or a session, the action does nothing and shows no message.
    if (project == null) {
      return;
    }
    final XDebugSession session = DebuggerUIUtil.getSession(e);
    if (session != null) {
      perform(project, session, value, nodeName);
    }
  }

  protected void perform(@NotNull Project project,
                         @NotNull XDebugSession session,
                         @NotNull XValue value, @NotNull String nodeName) {
    XDebuggerEvaluator debuggerEvaluator = session.getDebugProcess().getEvaluator();
    // Only a PhpEvaluator takes a code fragment with a result processor, so any other evaluator
    // just logs at debug level and returns without a dialog.
    if (!(debuggerEvaluator instanceof PhpEvaluator evaluator)) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Evaluator  does not support 'copy value as' action for " + nodeName);
      }
      return;
    }
    String fullName = getVariableFullName(value, nodeName);
    // getVariableFullName returns null for values that are neither Xdebug nor Zend values, and
    // both null and empty names stop here with an error dialog.
    if (StringUtil.isEmpty(fullName)) {
      showErrorMessage(project, PhpBundle.message("debug.action.copy.as.was.fail.can.not.get.full.name", getFunctionName()));
      return;
    }
    // For example, function name "f" and full name "$a['x']" give the expression
    // "f($a['x'],true)".
    String expression = wrapExpressionIntoFunction(fullName);
    if (LOG.isDebugEnabled()) {
      LOG.debug("Copy value for " + nodeName + ", full expression: " + expression);
    }
    evaluator.evaluateCodeFragment(expression, new PhpEvaluationResultProcessor() {
      @Override
      public void success(@NotNull String value,
                          @NotNull TypeInfo typeInfo,
                          @NotNull PhpNavigatableValue navigatableValue) {
        // The evaluated string is copied unchanged, and the type info and navigatable value are
        // ignored.
        copyInClipboard(value);
      }

      @Override
      public void error(@NotNull @Nls String errorMessage) {
        // The dialog is scheduled with invokeLater so that it opens on the event dispatch thread,
        // not on the thread that delivers the callback.
        ApplicationManager.getApplication().invokeLater(() -> showErrorMessage(project, errorMessage));
      }
    });
  }

  /**
   * Shows a modal error dialog titled with the function name and also logs the message at debug
   * level.
   */
  private void showErrorMessage(@NotNull Project project, @NotNull @Nls String errorMessage) {
    String title = PhpBundle.message("debug.action.copy.as.title", getFunctionName());
    Messages.showMessageDialog(project, errorMessage, title, Messages.getErrorIcon());
    LOG.debug(errorMessage);
  }

  /**
   * The second argument is always the literal true, and fullName is inserted without escaping.
   */
  protected @NotNull String wrapExpressionIntoFunction(@NotNull String fullName) {
    return getFunctionName() + "(" + fullName + ",true)";
  }

  /**
   * Subclasses can override this to change both the called function and the names in messages.
   */
  protected @NotNull @NlsSafe String getFunctionName() {
    return myFunctionName;
  }

  protected @NotNull @NlsSafe String getPresentationText() {
    return myText;
  }
}
