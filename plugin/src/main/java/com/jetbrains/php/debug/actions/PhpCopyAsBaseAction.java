/*
 * Copies a PHP variable's value to the clipboard as the string a PHP function such as print_r
 * produces when the debugger evaluates it. The event form of perform finds the project and current
 * debug session and passes them to the four-argument perform. That method builds the variable's
 * full name, wraps it into a function call and evaluates it asynchronously through PhpEvaluator. A
 * successful result is copied and an error is shown in a dialog. update sets the menu text from
 * the constructor's text argument.
 */
package com.jetbrains.php.debug.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.xdebugger.XDebugSession;
import com.intellij.xdebugger.XDebuggerManager;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.TypeInfo;
import com.jetbrains.php.debug.common.PhpEvaluationResultProcessor;
import com.jetbrains.php.debug.common.PhpEvaluator;
import com.jetbrains.php.debug.common.PhpNavigatableValue;

import org.jetbrains.annotations.NotNull;

/**
 * 'copy as' base class
 */
public class PhpCopyAsBaseAction extends PhpCopyBaseAction {

  private static final Logger LOG = Logger.getInstance(PhpCopyAsBaseAction.class);
  /**
   * PHP function wrapped around the variable expression; it also appears in the titles of error
   * dialogs.
   */
  private final String myFunctionName;
  private final String myText;

  public PhpCopyAsBaseAction(@NotNull final String functionName, @NotNull String text) {
    myFunctionName = functionName;
    myText = text;
  }

  @Override
  public void update(final AnActionEvent e) {
    super.update(e);
    e.getPresentation().setText(getPresentationText());
  }

  @Override
  public void perform(final XValueNodeImpl node, @NotNull String nodeName, final AnActionEvent e) {
    Project project = e.getProject();
    // Without a project or an active debug session the action does nothing.
    if (project != null) {
      final XDebugSession session = XDebuggerManager.getInstance(project).getCurrentSession();
      if (session != null) {
        perform(project, session, node, nodeName);
      }
    }
  }

  protected void perform(@NotNull final Project project, @NotNull final XDebugSession session,
                         final XValueNodeImpl node,
                         @NotNull String nodeName) {
    XDebuggerEvaluator evaluator = session.getDebugProcess().getEvaluator();
    // Only PhpEvaluator accepts the result-processor callback used below; other evaluators end the
    // action after a debug log, with no message to the user.
    if (!(evaluator instanceof PhpEvaluator)) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Evaluator  does not support 'copy value as' action for " + nodeName);
      }
      return;
    }

    String fullName = getVariableFullName(node, nodeName);
    // getVariableFullName returns null for value types other than Xdebug and Zend Debugger values,
    // and an empty name is rejected the same way.
    if (StringUtil.isEmpty(fullName)) {
      showErrorMessage(project, PhpBundle.message("debug.action.copy.as.was.fail.can.not.get.full.name", getFunctionName()));
      return;
    }

    final String expression = wrapExpressionIntoFunction(fullName);
    if (LOG.isDebugEnabled()) {
      LOG.debug("Copy value for " + nodeName + ", full expression: " + expression);
    }

    ((PhpEvaluator)evaluator).evaluate(expression, new PhpEvaluationResultProcessor() {
      @Override
      public void success(@NotNull String value, @NotNull TypeInfo typeInfo, @NotNull PhpNavigatableValue navigatableValue) {
        copyInClipboard(value);
      }

      @Override
      public void error(@NotNull String errorMessage) {
        // The dialog is posted with invokeLater, so it is raised on the event dispatch thread
        // whichever thread delivers the error.
        ApplicationManager.getApplication().invokeLater(() -> showErrorMessage(project, errorMessage));
      }
    });
  }

  private void showErrorMessage(@NotNull Project project, @NotNull String errorMessage) {
    final String title = PhpBundle.message("debug.action.copy.as.title", getFunctionName());
    Messages.showMessageDialog(project, errorMessage, title, Messages.getErrorIcon());
    LOG.debug(errorMessage);
  }

  @NotNull
  protected String wrapExpressionIntoFunction(@NotNull final String fullName) {
    // For print_r and $a['x'] this gives print_r($a['x'],true); the true argument makes print_r
    // and var_export return the string instead of printing it.
    return getFunctionName() + "(" + fullName + ",true)";
  }

  @NotNull
  protected String getFunctionName() {
    return myFunctionName;
  }

  @NotNull
  protected String getPresentationText() {
    return myText;
  }
}
