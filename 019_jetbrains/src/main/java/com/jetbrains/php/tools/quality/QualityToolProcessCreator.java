/*
 * Runs external PHP quality tools and collects their output. getToolOutput builds a one-shot
 * helper command through an optional interpreter and returns its whole output. runToolProcess
 * submits process creation and waiting to a shared thread pool and bounds the caller's wait with
 * the same timeout. createProcessHandler picks a remote-interpreter handler or a plain local
 * command line, and the handler feeds tool output to the message processor. Each launch is logged
 * at debug level through logProcessStart.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.ConcurrencyUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.commandLine.PhpCommandLinePathProcessor;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.config.interpreters.PhpSdkFileTransfer;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import java.util.Arrays;
import java.util.List;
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
   * Shared by all runs: at most five tools execute at once and the rest queue, and time spent
   * queued counts toward the caller's timeout in runToolProcess.
   */
  private static final ExecutorService myToolExecutorService = Executors.newFixedThreadPool(5, ConcurrencyUtil.newNamedThreadFactory("PHP tool executor"));
  /**
   * 15*1000*60 = 900000 ms, used by the annotator-info overload when the run is not on the fly.
   */
  private static final int FIFTEEN_MINUTES = 15*1000*60;

  @NotNull
  public static ProcessOutput getToolOutput(@NotNull Project project,
                                            @Nullable String interpreterId,
                                            @NotNull String path,
                                            int timeout,
                                            @NotNull @NlsContexts.ProgressTitle String title,
                                            @Nullable JComponent parent,
                                            String @NotNull ... params) throws ExecutionException {
    // Interpreter data is looked up only when an id is given; otherwise null is passed on to both
    // command creation and execution.
    PhpSdkAdditionalData data = StringUtil.isNotEmpty(interpreterId)
                                ? PhpInterpretersManagerImpl.getInstance(project).findInterpreterDataById(interpreterId) : null;
    // A non-empty validation message aborts before any command is built or logged.
    final String message = data != null ? data.validate(project, null) : null;
    if (StringUtil.isNotEmpty(message)) {
      throw new ExecutionException(message);
    }
    final PhpCommandSettings command = PhpCommandSettings.createHelperCommand(project, path, PhpCommandLinePathProcessor.IDENTICAL, data);
    // Params are appended as plain arguments in their given order.
    Arrays.stream(params).forEach(command::addArgument);
    logProcessStart(path, "", params);
    return PhpExecutionUtil.getProcessOutput(project, data, command.createGeneralCommandLine(), title, parent, timeout);
  }


  public static void runToolProcess(@Nullable Project project,
                                    @Nullable String interpreterId,
                                    @Nullable String path,
                                    int timeout,
                                    @Nullable QualityToolBlackList blackList,
                                    @NotNull QualityToolMessageProcessor messageProcessor,
                                    @Nullable String workingDir,
                                    @Nullable VirtualFile originalFile,
                                    @Nullable PhpSdkFileTransfer fileTransfer,
                                    String... params) throws ExecutionException {
    // A blacklisted original file makes this method return without running anything or reporting a
    // message; a null blacklist or null file always runs.
    if (blackList == null || originalFile == null || !blackList.containsFile(originalFile)) {
      try {
        // started lets the caller reach the handler after it stops waiting on the future, and
        // abandoned closes the gap where the caller times out after the process exists but before
        // the worker would start waiting.
        final AtomicReference<ProcessHandler> started = new AtomicReference<>();
        final AtomicBoolean abandoned = new AtomicBoolean();
        final Future<ProcessHandler> future = myToolExecutorService.submit(() -> {
          final ProcessHandler ph = createProcessHandler(project, path, interpreterId, messageProcessor, workingDir, fileTransfer, params);
          started.set(ph);
          // The worker checks abandoned only after startNotify, so a process created after the
          // caller gave up is destroyed here rather than left running.
          ph.startNotify();
          if (abandoned.get()) {
            ph.destroyProcess();
            return ph;
          }
          // This wait starts only after creation, so the worker can outlast the caller's bound;
          // the outer future.get enforces the limit from the moment of submission.
          ph.waitFor(timeout);
          return ph;
        });
        final ProcessHandler processHandler;
        try {
          // Counts queue time, process creation and the worker's wait together, in milliseconds.
          processHandler = future.get(timeout, TimeUnit.MILLISECONDS);
        }
        catch (TimeoutException e) {
          // abandoned is set before cancelling so a worker that has not yet checked the flag
          // destroys its own process; started is still null if creation had not finished.
          abandoned.set(true);
          future.cancel(true);
          final ProcessHandler ph = started.get();
          if (ph != null) {
            ph.destroyProcess();
          }
          // Rethrown to the outer catch, which turns it into an ExecutionException.
          throw e;
        }

        // The worker returned because its waitFor elapsed while the process still ran: the process
        // is killed and a TIMEOUT message is reported instead of throwing.
        if (!processHandler.isProcessTerminated()) {
          processHandler.destroyProcess();
          messageProcessor.addInternalMessage(
            1,
            getHangupMessage(path, timeout, params),
            QualityToolMessageProcessor.ErrorMessageType.TIMEOUT);
        }
      }
      catch (TimeoutException e) {
        // Reached when the worker itself (process creation plus waitFor) exceeds the timeout; the
        // running task is cancelled and its process, if already created, is destroyed.
        throw new ExecutionException(StringUtil.isEmpty(e.getMessage()) ? PhpBundle.message("no.response.from.0.after.1.ms", path, timeout)
                                                                        : e.getMessage());
      }
      catch (InterruptedException | java.util.concurrent.ExecutionException e) {
        // Covers interruption of the caller and failures inside the worker, such as
        // createProcessHandler throwing, whose exception arrives wrapped as the cause.
        throw new ExecutionException(e);
      }
    }
  }

  /**
   * Takes project, interpreter, tool path and file from the info, uses its timeout only for
   * on-the-fly runs, and converts the list to an array.
   */
  public static void runToolProcess(@NotNull QualityToolAnnotatorInfo info,
                                    @Nullable QualityToolBlackList blackList,
                                    @NotNull QualityToolMessageProcessor messageProcessor,
                                    @Nullable String workingDir,
                                    @Nullable PhpSdkFileTransfer fileTransfer,
                                    List<String> params) throws ExecutionException {
    runToolProcess(info.getProject(), info.getInterpreterId(), info.getToolPath(),
                   info.isOnTheFly() ? info.getTimeout() : FIFTEEN_MINUTES, blackList, messageProcessor, workingDir,
                   info.getOriginalFile(),
                   fileTransfer,
                   ArrayUtilRt.toStringArray(params));
  }

  /**
   * Builds the handler without starting it; runToolProcess calls startNotify. An unknown
   * interpreter id throws, a remote interpreter yields the remote manager's handler, and every
   * other case runs locally.
   */
  public static ProcessHandler createProcessHandler(@Nullable Project project,
                                                    @Nullable String path,
                                                    @Nullable String interpreterId,
                                                    @NotNull QualityToolMessageProcessor messageProcessor,
                                                    @Nullable String workingDir,
                                                    @Nullable PhpSdkFileTransfer fileTransfer,
                                                    String... params) throws ExecutionException {
    if (project != null && StringUtil.isNotEmpty(interpreterId)) {
      PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(interpreterId);
      if (interpreter == null) {
        throw new ExecutionException(PhpBundle.message("can.not.find.specified.interpreter"));
      }
      else if (interpreter.isRemote()) {
        PhpRemoteInterpreterManager remoteInterpreterManager = PhpRemoteInterpreterManager.getInstance();
        // A null manager is reported as the remote interpreter plugin being disabled.
        if (remoteInterpreterManager == null) {
          throw new ExecutionException(PhpRemoteInterpreterManager.getRemoteInterpreterPluginIsDisabledErrorMessage());
        }

        final PhpSdkAdditionalData data = interpreter.getPhpSdkAdditionalData();
        String message = data.validate(project, null);
        if (StringUtil.isNotEmpty(message)) {
          throw new ExecutionException(message);
        }

        final PhpCommandSettings remoteCommand = remoteInterpreterManager.createPhpCommand(project, data);
        // The tool path and each non-empty param go in as path arguments; empty params are dropped
        // here, whereas the local branch passes all params unchanged.
        if (path != null) remoteCommand.addPathArgument(path);
        for (String p : params) {
          if (!StringUtil.isEmpty(p)) remoteCommand.addPathArgument(p);
        }
        if (StringUtil.isNotEmpty(workingDir)) {
          remoteCommand.setWorkingDir(workingDir);
        }
        // The file transfer updates the command only after arguments and working dir are set.
        if (fileTransfer != null) {
          fileTransfer.updateCommand(remoteCommand);
        }

        // The exe is logged as empty because the tool path is already among the arguments.
        logProcessStart("", remoteCommand.getWorkingDirectory(), ArrayUtil.toStringArray(remoteCommand.getArguments()));
        final GeneralCommandLine commandLine = remoteCommand.createGeneralCommandLine();
        return remoteInterpreterManager.getRemoteToolProcessHandler(
          project, messageProcessor, data, commandLine, remoteCommand.getAdditionalMappings());
      }
    }

    // Local run: no project/interpreter given, or the interpreter is not remote
    GeneralCommandLine cl = new GeneralCommandLine();
    // The working directory is set only when non-empty, otherwise the command line keeps its
    // default.
    if (StringUtil.isNotEmpty(workingDir)) {
      cl.setWorkDirectory(workingDir);
    }
    cl.setExePath(path);
    cl.addParameters(params);

    logProcessStart(path, workingDir, params);
    // The handler is given the message processor so tool output reaches it once the process is
    // started.
    return new QualityToolProcessHandler(cl, messageProcessor);
  }

  /**
   * Same log line without the quick-fix marker.
   */
  public static void logProcessStart(String exe, String workDir, String... params) {
    logProcessStart(exe, workDir, false, params);
  }

  /**
   * For workDir "/w", exe "phpcs" and params "-q", "a.php", the debug text is "Running quality
   * tool from working dir: /w" then a newline and "phpcs -q a.php"; quickFix inserts " (quick-fix)
   * ".
   */
  public static void logProcessStart(String exe, String workDir, boolean quickFix, String... params) {
    StringBuilder buf = new StringBuilder();
    buf
      .append("Running quality tool")
      .append(quickFix ? " (quick-fix) " : " ")
      .append("from working dir: ")
      .append(workDir).append("\n");

    buf.append(exe);
    Arrays.stream(params).forEach(param -> buf.append(' ').append(param));

    LOG.debug(buf.toString());
  }

  @NotNull
  private static String getHangupMessage(@Nullable final String toolPath, final int timeout, final String[] params) {
    // Also logged at info level, unlike the debug launch logs.
    LOG.info("No response from " + toolPath + " after " + timeout + " ms");
    final StringBuilder infoMessage = new StringBuilder();
    infoMessage.append("Can not correctly run the tool with parameters:\n");
    Arrays.stream(params).forEach(param -> infoMessage.append("  ").append(param).append('\n'));
    // Integer division truncates: a timeout of 1500 ms is reported as "1 sec.".
    infoMessage.append("Possible tool process hangup after ").append(timeout / 1000);
    infoMessage.append(" sec.");
    return infoMessage.toString();
  }
}
