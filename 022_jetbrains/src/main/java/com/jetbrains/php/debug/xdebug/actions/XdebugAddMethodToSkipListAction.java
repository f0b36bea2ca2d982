/*
 * Adds the function at the top of the Xdebug call stack to the project's step-filter skip list and
 * then steps out of it, all from one toolbar toggle. The debug process must be injected through
 * setProcess first; while it is null, setSelected does nothing. isSelected always returns false,
 * so the toggle never shows as on and works like a one-shot command. The stack request is
 * asynchronous: startStepOut is issued right after sending it, and the skip list is updated later
 * when the response handler runs.
 */
package com.jetbrains.php.debug.xdebug.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.common.PhpDebugProcess;
import com.jetbrains.php.debug.stepFilters.PhpStepFiltersConfiguration;
import com.jetbrains.php.debug.xdebug.connection.XdebugConnection;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StackGetRequest;
import com.jetbrains.php.debug.xdebug.dbgp.messages.StackGetResponse;
import com.jetbrains.php.debug.xdebug.dbgp.model.DbgpStackFrame;
import com.jetbrains.php.debug.xdebug.handlers.DbgpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class XdebugAddMethodToSkipListAction extends ToggleAction {
  public static final String ID = "XdebugAddMethodToSkipListAction";
  /**
   * Function names starting with this prefix are never added to the skip list.
   */
  public static final String SPECIAL_FUNCTION_PREFIX = "{";
  /**
   * Null until setProcess is called; setSelected ignores clicks while it is null.
   */
  PhpDebugProcess<XdebugConnection> myProcess;

  public XdebugAddMethodToSkipListAction() {
    super(PhpBundle.message("XdebugAddMethodToSkipListToggleAction.text"), null, PhpIcons.ADD_TO_SKIP_LIST);
  }

  public PhpDebugProcess<XdebugConnection> getProcess() {
    return myProcess;
  }

  public void setProcess(PhpDebugProcess<XdebugConnection> process) {
    myProcess = process;
  }

  @Override
  public boolean isSelected(AnActionEvent e) {
    // Reporting unselected every time keeps the button from staying pressed after a click.
    return false;
  }

  @Override
  public void setSelected(AnActionEvent e, boolean b) {
    if (myProcess != null) {
      XdebugConnection connection = myProcess.getConnection();
      final Project project = e.getData(CommonDataKeys.PROJECT);
      if (project != null) {
        final PhpStepFiltersConfiguration.State configuration = PhpStepFiltersConfiguration.getInstance(project).getState();
        // Acts only when switching on, with a loaded step-filter state and a live connection.
        if (configuration != null && connection != null && b) {
          connection.send(new StackGetRequest(), new DbgpResponseHandler<StackGetResponse>() {
            @Override
            public void onSuccessResponse(@NotNull StackGetResponse message) {
              // Index 0 is the innermost frame, the function currently being debugged; an empty
              // stack fails this assertion when assertions are enabled.
              assert message.getStackFrames().size() > 0;

              DbgpStackFrame dbgpStackFrame = message.getStackFrames().get(0);

              // A copy is edited and then handed back through setSkippedFunctions. A name already
              // in the list, or one starting with the special prefix, is not added and no
              // notification is shown.
              List<String> skippedFunctions = new ArrayList<>(configuration.getSkippedFunctions());
              String functionName = dbgpStackFrame.getFunctionName();
              if (!skippedFunctions.contains(functionName) && !functionName.startsWith(SPECIAL_FUNCTION_PREFIX)) {
                skippedFunctions.add(functionName);
                PhpDebugUtil.NOTIFICATION_GROUP.createNotification(PhpBundle.message("debug.function.was.added.to.skip.list", functionName),
                                                                   MessageType.WARNING).notify(myProcess.getSession().getProject());
              }
              // Runs even when nothing was added, writing back an equal list.
              configuration.setSkippedFunctions(skippedFunctions);
            }
          });
          // Runs without waiting for the stack response, so the step-out may begin before the skip
          // list changes.
          myProcess.startStepOut();
        }
      }
    }
  }
}
