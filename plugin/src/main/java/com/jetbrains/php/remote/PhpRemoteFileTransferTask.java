/*
 * Runs a remote file transfer as a RemoteHostTask and lets a caller block on it like a plain call.
 * execute lowers a semaphore, starts the task asynchronously and waits. run stores the result and
 * raises the semaphore, so execute wakes and reads it. Subclasses supply the execution context and
 * the TransferOperation that executeOperations builds and runs. Output printed as errors is
 * collected instead of shown in the UI, and it becomes the ExecutionException message when the run
 * fails.
 */
package com.jetbrains.php.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.util.ProgressWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.util.SmartList;
import com.intellij.util.concurrency.Semaphore;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.plugins.remotesdk.CredentialsDeployable;
import com.jetbrains.plugins.webDeployment.ConnectionOwnerFactory;
import com.jetbrains.plugins.webDeployment.DeploymentMode;
import com.jetbrains.plugins.webDeployment.DeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.ExecutionContext;
import com.jetbrains.plugins.webDeployment.ExecutionContextBase;
import com.jetbrains.plugins.webDeployment.PublishUtils;
import com.jetbrains.plugins.webDeployment.RemoteHostTask;
import com.jetbrains.plugins.webDeployment.TransferOperation;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;

import java.util.List;

import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;

public abstract class PhpRemoteFileTransferTask extends RemoteHostTask {
  private static final Logger LOG = Logger.getInstance(PhpRemoteFileTransferTask.class);
  /**
   * Filled by print with error-output messages; nothing shown here clears it, so it keeps growing
   * if the task is executed again.
   */
  private List<String> myErrors = new SmartList<String>();
  /**
   * Lowered in execute and raised in run's finally block.
   */
  private final Semaphore myDone = new Semaphore();
  /**
   * Written in run and read in execute after waitFor, which can happen on different threads.
   */
  private volatile boolean myResult;

  /**
   * @param project        project
   * @param serverConfig   server
   * @param publishConfig  publish settings of the root
   * @param title          task title
   * @param background     background flag of the task
   */
  protected PhpRemoteFileTransferTask(
    @NotNull final Project project,
    @NotNull final WebServerConfig serverConfig,
    @NotNull final PublishConfig publishConfig,
    @NotNull final String title,
    final boolean background) {
    super(project,
          ConnectionOwnerFactory.createConnectionOwner(project),
          serverConfig,
          publishConfig,
          title,
          background,
          DeploymentRevisionTracker.DEAF,
          DeploymentMode.CUSTOM);
  }

  protected PhpRemoteFileTransferTask(@NotNull Project project,
                                      @NotNull CredentialsDeployable deployable,
                                      @NotNull PublishConfig publishConfig,
                                      @NotNull String title,
                                      int timeout,
                                      boolean background) {
    super(project, ConnectionOwnerFactory.createConnectionOwner(project), deployable, publishConfig, title, background, timeout,
          DeploymentRevisionTracker.DEAF, DeploymentMode.CUSTOM);
  }

  /**
   * Returns true only when the operation is both created and executed without a
   * FileSystemException. Each failure is printed as error output, so it ends up in myErrors.
   */
  protected boolean executeOperations(final ExecutionContextBase executionContext, final RemoteConnection connection) {
    final ExecutionContext runtimeExecutionContext = createExecutionContext(executionContext, connection);
    TransferOperation operation;
    try {
      operation = createTransferOperation(runtimeExecutionContext, connection);
    }
    catch (FileSystemException e) {
      // A cancellation that arrives wrapped in a file system error is rethrown bare, so it
      // propagates as a cancel instead of being reported as a failed transfer.
      if (e.getCause() instanceof ProcessCanceledException) {
        throw (ProcessCanceledException)e.getCause();
      }
      LOG.warn(e);
      final String message = PhpBundle.message("remote.interpreter.can.not.create.remote.file.manipulation.operation", PublishUtils.getMessage(e, true));
      print(message, ConsoleViewContentType.ERROR_OUTPUT);
      return false;
    }
    try {
      operation.execute(runtimeExecutionContext);
      return true;
    }
    catch (FileSystemException e) {
      LOG.warn(operation + "failed", e);
      final String text = operation.getErrorMessage(runtimeExecutionContext, PublishUtils.getMessage(e, true));
      print(text, ConsoleViewContentType.ERROR_OUTPUT);
      return false;
    }
  }

  protected abstract TransferOperation createTransferOperation(
    @NotNull ExecutionContext runtimeExecutionContext,
    @NotNull RemoteConnection connection) throws FileSystemException;

  protected abstract ExecutionContext createExecutionContext(@NotNull ExecutionContextBase executionContextBase,
                                                             @NotNull RemoteConnection connection);

  /**
   * Runs the task and signals completion to {@link #execute()}
   */
  @SuppressWarnings("deprecation")
  public void run(@NotNull final ProgressIndicator pi) {
    try {
      myResult = doRun(pi);
    }
    finally {
      // In finally so the waiter in execute always wakes, even if doRun throws; myResult then
      // keeps its earlier value, which starts as false.
      myDone.up();
    }
  }

  public boolean isConditionalModal() {
    return false;
  }

  @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
  public void execute() throws ExecutionException {
    if (myProject == null || myProject.isDisposed()) {
      throw new ExecutionException("Can not execute transfer task: project is already disposed");
    }
    ProgressWrapper pw = null;
    // When the caller already has a running indicator, it is wrapped so the caller's progress
    // display and cancellation reach the task; otherwise an empty indicator is used.
    if (ProgressManager.getInstance().hasProgressIndicator() && ProgressManager.getInstance().getProgressIndicator().isRunning()) {
      pw = ProgressWrapper.wrap(ProgressManager.getInstance().getProgressIndicator());
    }
    // The semaphore must be lowered before the task starts, or waitFor could return before run
    // finishes.
    myDone.down();
    ProgressManager.getInstance()
      .runProcessWithProgressAsynchronously(this, (pw == null ? new EmptyProgressIndicator() : pw));
    myDone.waitFor();
    // A false result, including one where doRun threw, becomes an exception carrying the collected
    // errors.
    if (!myResult) {
      throw new ExecutionException(constructErrorMessage());
    }
  }

  protected abstract String defaultErrorMessage();

  @NotNull
  private String constructErrorMessage() {
    // Falls back to the subclass message when nothing was printed as an error.
    if (myErrors.isEmpty()) {
      final String defaultErrorMessage = defaultErrorMessage();
      return defaultErrorMessage;
    }
    final StringBuilder builder = new StringBuilder();
    // Every error is followed by a separator, so errors "a" and "b" give "a, b, ".
    for (String error : myErrors) {
      builder.append(error);
      builder.append(", ");
    }
    return builder.toString();
  }

  @Override
  protected void showBalloon(MessageType type, String message, boolean state) {
    // no global UI
  }

  @Override
  protected void print(String message, ConsoleViewContentType consoleViewContentType) {
    // Only ERROR_OUTPUT is collected for the failure message; other output just goes to the log at
    // info level.
    if (consoleViewContentType == ConsoleViewContentType.ERROR_OUTPUT) {
      myErrors.add(message);
      LOG.warn(message);
    }
    else {
      LOG.info(message);
    }
  }
}
