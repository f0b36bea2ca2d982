/*
 * Runs external PHP quality tools, either through a configured PHP interpreter or directly as a
 * local executable, and collects or streams their output. getToolOutput runs a tool through the
 * interpreter data found by id and returns the captured output. runToolProcess submits process
 * creation to a shared pool, waits for it under a timeout, and destroys a process that hangs.
 * createProcessHandler builds that process: a remote interpreter's handler when the id names a
 * remote interpreter, otherwise a local QualityToolProcessHandler. getToolOutput and both branches
 * of createProcessHandler log the command at debug level before running it.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ConcurrencyUtil;
import com.jetbrains.php.config.commandLine.PhpCommandLinePathProcessor;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.config.interpreters.PhpSdkFileTransfer;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QualityToolProcessCreator {
  private static final Logger LOG = Logger.getInstance(QualityToolProcessCreator.class);
  /**
   * Shared by every runToolProcess call, so at most five tools are created and awaited at once.
   * Extra tasks queue, and time spent in the queue already counts against the caller's timeout,
   * because the wait at 109 starts at submission.
   */
  private static final ExecutorService myToolExecutorService =
    Executors.newFixedThreadPool(5, ConcurrencyUtil.newNamedThreadFactory("PHP tool executor"));

  @NotNull
  public static ProcessOutput getToolOutput(@NotNull Project project,
                                            @Nullable String interpreterId,
                                            @NotNull String path,
                                            int timeout,
                                            @NotNull String title,
                                            @Nullable JComponent component,
                                            @NotNull String... params) throws ExecutionException, InterruptedException {
    // A null or empty id leaves data null, so the command is built and run without interpreter
    // data and without validation.
    PhpSdkAdditionalData data = StringUtil.isNotEmpty(interpreterId) ?
                                PhpInterpretersManagerImpl.getInstance(project).findInterpreterDataById(interpreterId) :
                                null;

    // A non-empty validation error aborts before any command is built or started.
    String error = data != null ? data.validate(project, null) : null;
    if (StringUtil.isNotEmpty(error)) {
      throw new ExecutionException(error);
    }

    PhpCommandSettings commandSettings = PhpCommandSettingsBuilder.create(path, PhpCommandLinePathProcessor.IDENTICAL, data);

    for (String oneParam : params) {
      commandSettings.addArgument(oneParam);
    }

    logProcessStart(path, params);

    ProcessOutput result = PhpExecutionUtil.getProcessOutput(project,
                                                             data,
                                                             commandSettings.createGeneralCommandLine(),
                                                             title,
                                                             component,
                                                             timeout);
    return result;
  }


  public static void runToolProcess(@Nullable final Project project,
                                    @Nullable final String interpreterId,
                                    @NotNull final String path,
                                    final int timeout,
                                    @Nullable QualityToolBlackList blackList,
                                    @NotNull final QualityToolMessageProcessor messageProcessor,
                                    @Nullable final String workingDirectory,
                                    @Nullable final VirtualFile originalFile,
                                    @Nullable final PhpSdkFileTransfer fileTransfer,
                                    final String... params
  ) throws ExecutionException {
    // A blacklisted file is skipped silently: no process is started and no message is reported.
    if (blackList != null && originalFile != null && blackList.containsFile(originalFile)) {
      return;
    }

    // These two values are shared between the caller and the pool thread. handlerRef lets the
    // timeout branch reach a handler created on the pool thread. timedOut lets that thread kill a
    // process it started after the caller had already given up.
    final AtomicReference<ProcessHandler> handlerRef = new AtomicReference<>();
    final AtomicBoolean timedOut = new AtomicBoolean();
    Future<ProcessHandler> handlerFuture = null;
    try {
      handlerFuture = myToolExecutorService.submit(() -> {
        ProcessHandler processHandler =
          createProcessHandler(project, path, interpreterId, messageProcessor, workingDirectory, fileTransfer, params);
        handlerRef.set(processHandler);
        processHandler.startNotify();
        // The flag is checked after the handler is published at 98, while the caller sets it
        // before reading the reference at 127. Whichever way the two threads interleave, at least
        // one of them sees the started process and destroys it.
        if (timedOut.get()) {
          processHandler.destroyProcess();
        }
        // wait for at most two thirds of the whole timeout

        processHandler.waitFor(2 * timeout / 3);
        // The task returns once the process ends or about two thirds of the timeout pass,
        // whichever is first. With integer division, a timeout of 1000 gives a 666 ms wait.
        return processHandler;

      });
      // The remaining third leaves room for the task to return before get gives up. For example,
      // with a timeout of 9000 the task waits at most 6000 ms, and the handler it returns may
      // still be running.
      ProcessHandler handler = handlerFuture.get(timeout, TimeUnit.MILLISECONDS);
      // This branch covers a process that outlived the wait inside the task. The process is killed
      // and reported as an internal message that lists each parameter and the timeout in whole
      // seconds, truncated, so 2500 ms shows as 2 sec.
      if (!handler.isProcessTerminated()) {
        handler.destroyProcess();
        LOG.info("No response from " + path + " after " + timeout + " ms");
        StringBuilder builder = new StringBuilder();
        builder.append("Can not correctly run the tool with parameters:\n");
        for (String param : params) {
          builder.append("  ").append(param).append('\n');
        }
        builder.append("Possible tool process hangup after ").append(timeout / 1000).append(" sec.");
        messageProcessor.addInternalMessage(1, builder.toString());
      }
    }
    catch (TimeoutException e) {
      // The timeout exception from get() usually has no message, so a readable one is built. The
      // pooled task is cancelled and its process, if already started, is destroyed.
      timedOut.set(true);
      // Passing true interrupts the pool thread if it is still creating the process or waiting for
      // it.
      handlerFuture.cancel(true);
      ProcessHandler startedHandler = handlerRef.get();
      if (startedHandler != null) {
        startedHandler.destroyProcess();
      }
      throw new ExecutionException(StringUtil.isEmpty(e.getMessage()) ? "No response from " + path + " after " + timeout + " ms" : e.getMessage());
    }
    catch (InterruptedException | java.util.concurrent.ExecutionException e) {
      // An ExecutionException thrown by createProcessHandler inside the task arrives here wrapped,
      // and is rethrown as the cause of a new platform ExecutionException.
      throw new ExecutionException(e);
    }
  }


  public static ProcessHandler createProcessHandler(@Nullable final Project project,
                                                    @NotNull final String path,
                                                    @Nullable final String interpreterId,
                                                    @NotNull final QualityToolMessageProcessor messageProcessor,
                                                    @Nullable final String workingDirectory,
                                                    @Nullable final PhpSdkFileTransfer fileTransfer,
                                                    final String... params) throws ExecutionException {
    ProcessHandler processHandler;

    // Only a project plus a non-empty id can select a remote interpreter. An unknown id throws. A
    // local interpreter, a null project or an empty id all fall through to running path directly,
    // and the interpreter is then ignored.
    if (project != null && StringUtil.isNotEmpty(interpreterId)) {
      PhpInterpretersManagerImpl manager = PhpInterpretersManagerImpl.getInstance(project);
      PhpInterpreter interpreter = manager.findInterpreterById(interpreterId);
      if (interpreter == null) {
        throw new ExecutionException("Can not find specified interpreter");
      }
      else if (interpreter.isRemote()) {
        PhpRemoteInterpreterManager remoteManager = PhpRemoteInterpreterManager.getInstance();
        if (remoteManager == null) {
          throw new ExecutionException("Remote interpreter can't be executed. Please enable the PHP Remote Interpreter plugin.");
        }
        PhpSdkAdditionalData data = interpreter.getPhpSdkAdditionalData();
        String error = data.validate(project, null);
        if (StringUtil.isNotEmpty(error)) {
          throw new ExecutionException(error);
        }

        PhpCommandSettings commandSettings = PhpCommandSettingsBuilder.create(path, PhpCommandLinePathProcessor.IDENTICAL, data);
        for (String param : params) {
          commandSettings.addArgument(param);
        }
        // The transfer may rewrite the settings, so it must run after the arguments are added and
        // before the command line is created at 175.
        if (fileTransfer != null) {
          fileTransfer.updateCommand(commandSettings);
        }

        logProcessStart(path, params);

        GeneralCommandLine commandLine = commandSettings.createGeneralCommandLine();
        if (StringUtil.isNotEmpty(workingDirectory)) {
          commandLine.setWorkDirectory(workingDirectory);
        }
        // The extra path mappings collected in the settings are handed to the remote handler
        // together with the command line.
        return remoteManager.getRemoteToolProcessHandler(
          project,
          messageProcessor,
          data,
          commandLine,
          commandSettings.getAdditionalMappings()
        );
      }
    }

    // In the local branch, path is the executable itself and the parameters are appended
    // unchanged. No interpreter settings take part.
    GeneralCommandLine commandLine = new GeneralCommandLine();
    if (StringUtil.isNotEmpty(workingDirectory)) {
      commandLine.setWorkDirectory(workingDirectory);
    }
    commandLine.setExePath(path);
    commandLine.addParameters(params);

    logProcessStart(path, params);
    processHandler = new QualityToolProcessHandler(commandLine, messageProcessor);
    return processHandler;
  }

  /**
   * Joins the path and parameters with single spaces and no quoting, so a parameter that contains
   * spaces cannot be told apart in the log. The line is written only when debug logging is
   * enabled.
   */
  private static void logProcessStart(String path, String... params) {

    StringBuilder builder = new StringBuilder();
    builder.append("Running external tool: ");
    builder.append(path);
    for (String param : params) {
      builder.append(' ').append(param);
    }
    LOG.debug(builder.toString());
  }
}
