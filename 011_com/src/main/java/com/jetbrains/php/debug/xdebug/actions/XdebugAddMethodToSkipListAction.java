/*
 * Lets the user, while stopped in a PHP debug session over an Xdebug connection, add the current
 * function to the step-filter skip list and then step out of it. update only shows the action for
 * a project whose session is run by a PhpDebugProcess. actionPerformed sends a DBGP stack_get
 * request; its asynchronous handler reads the innermost frame's function name and writes an
 * updated list back to the project's PhpStepFiltersConfiguration state. A warning notification is
 * shown only when a name is newly added.
 */
package com.jetbrains.php.debug.xdebug.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.xdebugger.XDebugSession;
import com.jetbrains.php.PhpBundle;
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

public class XdebugAddMethodToSkipListAction extends DumbAwareAction {
  public static final String ID = "XdebugAddMethodToSkipListAction";
  /**
   * Function names beginning with this prefix are never added to the skip list, because the
   * response handler returns before touching the configuration.
   */
  public static final String SPECIAL_FUNCTION_PREFIX = "{";

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // update runs on the event dispatch thread and only reads data from the event's context.
    return ActionUpdateThread.EDT;
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    XDebugSession debugSession = e.getData(XDebugSession.DATA_KEY);

    // The connection type is not checked here, so the action can be visible while actionPerformed
    // returns without doing anything for a connection that is not an XdebugConnection.
    e.getPresentation().setEnabledAndVisible(e.getProject() != null &&
                                             debugSession != null &&
                                             debugSession.getDebugProcess() instanceof PhpDebugProcess);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    XDebugSession debugSession = e.getData(XDebugSession.DATA_KEY);
    Project project = e.getProject();

    if (debugSession == null ||
        project == null ||
        !(debugSession.getDebugProcess() instanceof PhpDebugProcess<?> process) ||
        !(process.getConnection() instanceof XdebugConnection connection)) {
      return;
    }

    // Fetched before sending so that the asynchronous handler writes into this project's step
    // filter state.
    final PhpStepFiltersConfiguration.State configuration = PhpStepFiltersConfiguration.getInstance(project).getState();

    connection.send(new StackGetRequest(), new DbgpResponseHandler<>() {
      @Override
      public void onSuccessResponse(@NotNull StackGetResponse message) {
        assert !message.getStackFrames().isEmpty();
        // DBGP stack_get lists frames from the current one outward, so index 0 is the function
        // execution is stopped in.
        DbgpStackFrame dbgpStackFrame = message.getStackFrames().get(0);
        String functionName = dbgpStackFrame.getFunctionName();

        if (functionName.startsWith(SPECIAL_FUNCTION_PREFIX)) {
          return;
        }

        // The list is copied so the configuration's own list is not changed in place, and the copy
        // is handed back through the setter.
        List<String> skippedFunctions = new ArrayList<>(configuration.getSkippedFunctions());

        // A name that is already listed is not added again and triggers no notification, but the
        // setter below still runs with the unchanged contents.
        if (!skippedFunctions.contains(functionName)) {
          skippedFunctions.add(functionName);
          PhpDebugUtil.getNotificationGroup()
            .createNotification(PhpBundle.message("debug.function.was.added.to.skip.list", functionName),
                                MessageType.WARNING)
            .notify(project);
        }

        configuration.setSkippedFunctions(skippedFunctions);
      }
    });

    // Step out starts right after send returns, not from inside the response handler.
    process.startStepOut(process.getSession().getSuspendContext());
  }
}
