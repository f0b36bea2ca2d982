/*
 * Adds the function of the current Xdebug stack frame to the project's step-filter skip list and
 * then steps out of it. The toggle works as a push button: isSelected always returns false. The
 * action does something only when setProcess has supplied a process, the event carries a project,
 * and setSelected receives true while the process has a connection.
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
   * Function names that start with this prefix are never added to the skip list.
   */
  public static final String SPECIAL_FUNCTION_PREFIX = "{";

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
    return false;
  }

  @Override
  public void setSelected(AnActionEvent e, boolean state) {
    if (myProcess != null) {
      final XdebugConnection connection = myProcess.getConnection();
      final Project project = e.getData(CommonDataKeys.PROJECT);
      if (project != null) {
        final PhpStepFiltersConfiguration.State configuration = PhpStepFiltersConfiguration.getInstance(project).getState();
        // The stack_get request goes out before the step-out starts, but the skip list changes
        // only when its reply arrives.
        if (state && connection != null) {
          connection.send(new StackGetRequest(), new DbgpResponseHandler<StackGetResponse>() {
            @Override
            public void onSuccessResponse(@NotNull final StackGetResponse message) {
              assert message.getStackFrames().size() > 0;
              // Frame 0 is where execution is paused, and the reply is expected to hold at least
              // one frame.
              final DbgpStackFrame dbgpStackFrame = message.getStackFrames().get(0);
              // Edits a copy and stores it back with setSkippedFunctions. A duplicate name or a
              // prefixed name leaves the list unchanged and shows no notification.
              final List<String> skippedFunctions = new ArrayList<>(configuration.getSkippedFunctions());
              final String functionName = dbgpStackFrame.getFunctionName();
              if (!skippedFunctions.contains(functionName) && !functionName.startsWith(SPECIAL_FUNCTION_PREFIX)) {
                skippedFunctions.add(functionName);
                PhpDebugUtil.NOTIFICATION_GROUP
                  .createNotification(PhpBundle.message("debug.function.was.added.to.skip.list", functionName), MessageType.WARNING)
                  .notify(myProcess.getSession().getProject());
              }
              configuration.setSkippedFunctions(skippedFunctions);
            }
          });
          // Starts the step-out from the session's current suspend context without waiting for the
          // stack reply.
          myProcess.startStepOut(myProcess.getSession().getSuspendContext());
        }
      }
    }
  }
}
