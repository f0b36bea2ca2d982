/*
 * Builds and runs external PHP quality-tool processes, either directly or through a configured PHP
 * interpreter, which may be local or remote, and refuses to do so for an untrusted project.
 * getToolOutput and getToolOutputInBackground turn an interpreter id, a tool path and arguments
 * into a command line via createToolCommandLine and collect the whole output in one go.
 * runToolProcess first filters the run by project trust, application focus, the active project and
 * a blacklist, and saves the edited file when needed; it then runs createProcessHandler on a
 * shared five-thread pool and waits for it under a timeout. Xdebug disable options come from the
 * interpreter's cached phpinfo, and each start is logged at debug level.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.ide.impl.ProjectUtil;
import com.intellij.ide.trustedProjects.TrustedProjects;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.ex.ApplicationEx;
import com.intellij.openapi.application.ex.ApplicationManagerEx;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.ManagingFS;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.ConcurrencyUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.commandLine.PhpCommandLinePathProcessor;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpInterpretersPhpInfoCacheImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.config.interpreters.PhpSdkFileTransfer;
import com.jetbrains.php.debug.xdebug.XdebugUtil;
import com.jetbrains.php.run.PhpConfigurationOption;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.util.PhpPathUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class QualityToolProcessCreator {

  private static final Logger LOG = Logger.getInstance(QualityToolProcessCreator.class);

  /**
   * Fixed pool of five named threads shared by every runToolProcess call, so at most five tool
   * runs are created and awaited at once and further submissions queue behind them.
   */
  static final ExecutorService QUALITY_TOOL_EXECUTOR = Executors.newFixedThreadPool(5, ConcurrencyUtil.newNamedThreadFactory("PHP tool executor"));

  /**
   * 15 * 60 * 1000 = 900,000 milliseconds, the timeout the annotator-info overload of
   * runToolProcess uses for runs that are not on-the-fly.
   */
  static final int FIFTEEN_MINUTES = 15 * 60 * 1000;

  /**
   * Set to true on command lines handed to the remote interpreter manager, both for background
   * output and for remote tool process handlers.
   */
  public static final @NotNull Key<? super Boolean> NO_PTY = Key.create("NO_PTY");

  /**
   * Builds the command with createToolCommandLine, so it throws for an untrusted project or
   * invalid interpreter data. It then lets PhpExecutionUtil run it with the given progress title,
   * parent component and timeout, and returns the captured output.
   */
  @NotNull
  public static ProcessOutput getToolOutput(@NotNull Project project, @Nullable String interpreterId,
                                            @NotNull String path, int timeout, @NotNull @NlsContexts.ProgressTitle String title,
                                            @Nullable JComponent parentComponent, String @NotNull ... params) throws ExecutionException {
    ToolCommandLine tool = createToolCommandLine(project, interpreterId, path, params);
    return PhpExecutionUtil.getProcessOutput(project, tool.data(), tool.commandLine(), title, parentComponent, timeout);
  }

  @ApiStatus.Internal
  public static @NotNull ProcessOutput getToolOutputInBackground(@NotNull Project project, @Nullable String interpreterId, @NotNull String path,
                                                                 int timeout, String @NotNull ... params) throws ExecutionException {

    // Variant with no progress title or parent component: the command is built the same way, but
    // the process is run here and the calling thread blocks until it exits or the timeout passes.
    ToolCommandLine tool = createToolCommandLine(project, interpreterId, path, params);

    // The branch follows the runtime type of the interpreter data. When interpreterId is empty, or
    // no data is found for it, data is null, so the process runs locally with a capturing handler.
    if (tool.data() instanceof RemoteSdkAdditionalData) {
      final PhpRemoteInterpreterManager remoteManager = PhpRemoteInterpreterManager.getInstance();
      if (remoteManager == null) {
        throw new ExecutionException(PhpRemoteInterpreterManager.getRemoteInterpreterPluginIsDisabledErrorMessage());
      }
      tool.commandLine().putUserData(NO_PTY, true);
      return remoteManager.getProcessOutputInBackground(project, tool.data(), tool.commandLine(), timeout);
    } else {
      CapturingProcessHandler processHandler = new CapturingProcessHandler(tool.commandLine());
      return processHandler.runProcess(timeout);
    }
  }

  /**
   * Checks trust first, then looks up interpreter data only for a non-empty id. If that data
   * reports a non-empty validation error, the error text becomes the ExecutionException message.
   */
  private static @NotNull ToolCommandLine createToolCommandLine(@NotNull Project project, @Nullable String interpreterId,
                                                                @NotNull String path, String @NotNull ... params)
    throws ExecutionException {
    if (!TrustedProjects.isProjectTrusted(project)) {
      throw new ExecutionException(PhpBundle.message("dialog.message.execution.quality.tools.in.untrusted.project.prohibited"));
    }
    PhpSdkAdditionalData data = StringUtil.isNotEmpty(interpreterId)
                                ? PhpInterpretersManagerImpl.getInstance(project).findInterpreterDataById(interpreterId)
                                : null;
    String error = data != null ? data.validate(project, null) : null;
    if (StringUtil.isNotEmpty(error)) {
      throw new ExecutionException(error);
    }
    PhpCommandSettings command;
    final PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(interpreterId);
    // A backslash in the path makes it a script run by the interpreter's PHP executable. For
    // example "vendor\bin\tool" becomes php, then the Xdebug disable options, then vendor\bin\tool
    // and the params. A path without a backslash, such as "/usr/bin/tool", is itself the
    // executable. requireNonNull throws if the interpreter has no executable path.
    if (interpreter != null && path.contains("\\")) {
      command = PhpCommandSettings.createHelperCommand(project, Objects.requireNonNull(interpreter.getPathToPhpExecutable()),
                                                       PhpCommandLinePathProcessor.IDENTICAL, data);
      command.addPathArgument(path);
      disableXDebugOptions(project, interpreter, command);
    }
    else {
      command = PhpCommandSettings.createHelperCommand(project, path, PhpCommandLinePathProcessor.IDENTICAL, data);
    }
    // Set in both branches, so the environment turns Xdebug off even when the tool path is
    // launched directly rather than through php.
    command.addEnv("XDEBUG_MODE", "off"); //disable Xdebug for quality tool processes
    Arrays.stream(params).forEach(command::addArgument);
    // The working directory is logged as an empty string because this command line never sets one.
    logProcessStart(path, "", params);
    return new ToolCommandLine(data, command.createGeneralCommandLine());
  }


  /**
   * Turns each option string from the phpinfo-derived list into a PhpConfigurationOption on the
   * command. An option "-dname=value" gives "name=value" after "-d", which splits into the pair
   * name and value. Each option must contain "-d" and exactly one "=" after it, which the asserts
   * check only when assertions are enabled.
   */
  static void disableXDebugOptions(@NotNull Project project, PhpInterpreter interpreter, PhpCommandSettings command) {
    List<String> xDebugOptions = getXDebugOptions(interpreter, project);
    if (!xDebugOptions.isEmpty()) {
      command.addConfigurationOptions(ContainerUtil.map(xDebugOptions, xDebugOption -> {
        String xdebugOptionValue = StringUtil.substringAfter(xDebugOption, "-d");
        assert xdebugOptionValue != null;
        String[] optionParts = xdebugOptionValue.split("=");
        assert optionParts.length == 2;
        return new PhpConfigurationOption(optionParts[0], optionParts[1]);
      }));
    }
  }


  /**
   * Results reach the caller only through toolMessageProcessor; the early returns below skip the
   * run silently, apart from info logging.
   */
  public static void runToolProcess(@Nullable Project project, @Nullable String interpreterId,
                                    @NotNull String path, int timeout, @Nullable QualityToolBlackList toolBlackList,
                                    @NotNull QualityToolMessageProcessor toolMessageProcessor,
                                    @Nullable String workingDir, @Nullable VirtualFile originalFile,
                                    @Nullable PhpSdkFileTransfer transfer, @Nullable Map<String, String> environment,
                                    boolean isOnTheFly, String... params) throws ExecutionException {
    // A null project passes this check, but it then fails the active-project check below whenever
    // some project is active.
    if (project != null && !TrustedProjects.isProjectTrusted(project)) {
      LOG.info("Quality tools can't be run in untrusted project");
      return;
    }
    if (!ApplicationManager.getApplication().isActive()) {
      LOG.info("Don't run quality tools for background project");
      return;
    }
    // Compares against the focused project, so a run requested for any other project, or for a
    // null project while one is open, is skipped.
    Project activeProject = ProjectUtil.getActiveProject();
    if (activeProject != null && !activeProject.equals(project)) {
      LOG.info("Don't run quality tools for second project");
      return;
    }
    if (toolBlackList != null && originalFile != null && toolBlackList.containsFile(originalFile)) {
      return;
    }

    final FileDocumentManager fileManager = FileDocumentManager.getInstance();
    if (originalFile != null) {
      final ApplicationEx application = ApplicationManagerEx.getApplicationEx();

      // Only batch runs write unsaved edits to disk so the tool reads the current text; on-the-fly
      // runs leave the file as it is. The document is read in a read action and saved on the event
      // thread through invokeAndWait. flushPendingUpdates then pushes the change to the file
      // system, and any IOException is rethrown as ExecutionException.
      if (!isOnTheFly && fileManager.isFileModified(originalFile) && application.isSaveAllowed()) {
        Document saveDocument = ReadAction.compute(() -> fileManager.getDocument(originalFile));
        if (saveDocument != null) {
          application.invokeAndWait(() -> fileManager.saveDocument(saveDocument));
          try {
            ManagingFS.getInstance().flushPendingUpdates(originalFile);
          } catch (IOException e) {
            throw new ExecutionException(e);
          }
        }
      }
    }

    // Shared between the caller and the worker: started lets the caller destroy a process created
    // before its wait ran out. abandoned tells a worker that reaches startNotify after the caller
    // gave up to destroy the process at once instead of waiting on it.
    AtomicReference<ProcessHandler> started = new AtomicReference<>();
    AtomicBoolean abandoned = new AtomicBoolean();
    // Creation, start and waiting all happen on the pool thread, so a slow remote connection or
    // process start also counts against the caller's timeout.
    Future<ProcessHandler> future = QUALITY_TOOL_EXECUTOR.submit(() -> {
      ProcessHandler handler = createProcessHandler(project, path, interpreterId, toolMessageProcessor, workingDir, transfer, environment, params);
      started.set(handler);
      handler.startNotify();
      if (abandoned.get()) {
        handler.destroyProcess();
        return handler;
      }
      handler.waitFor(timeout);
      return handler;
    });
    try {
      // The same timeout bounds both the worker's waitFor and this get, so a tool that runs to the
      // limit usually surfaces as a TimeoutException here rather than as the hang-up message
      // below; on that path the worker task is cancelled and its process, if already created, destroyed.
      ProcessHandler handler = future.get(timeout, TimeUnit.MILLISECONDS);
      if (!handler.isProcessTerminated()) {
        handler.destroyProcess();
        toolMessageProcessor.addInternalMessage(1, getHangupMessage(path, timeout, params),
                                                QualityToolMessageProcessor.ErrorMessageType.TIMEOUT);
      }
    }
    catch (TimeoutException e) {
      // abandoned is set before cancelling so that a worker already past creation, which
      // interruption may not stop, still destroys its process after startNotify.
      abandoned.set(true);
      future.cancel(true);
      if (started.get() != null) {
        started.get().destroyProcess();
      }
      // Falls back to the bundle message with the path and timeout, for example the tool path and
      // 5000, when the TimeoutException carries no text.
      String message = StringUtil.isEmpty(e.getMessage()) ? PhpBundle.message("no.response.from.0.after.1.ms", path, timeout) : e.getMessage();
      throw new ExecutionException(message);
    }
    catch (InterruptedException | java.util.concurrent.ExecutionException e) {
      // A failure inside the worker, such as createProcessHandler's ExecutionException, arrives
      // wrapped in the concurrent ExecutionException and is wrapped again here.
      throw new ExecutionException(e);
    }
  }

  /**
   * Takes the project, interpreter, tool path, original file and on-the-fly flag from
   * annotatorInfo. On-the-fly runs use its timeout and all other runs use 900,000 ms.
   */
  public static void runToolProcess(@NotNull QualityToolAnnotatorInfo annotatorInfo, @Nullable QualityToolBlackList toolBlackList,
                                    @NotNull QualityToolMessageProcessor toolMessageProcessor, @Nullable String workingDir,
                                    @Nullable PhpSdkFileTransfer transfer, @Nullable Map<String, String> environment,
                                    List<String> parameters)
    throws ExecutionException {
    runToolProcess(annotatorInfo.getProject(),
                   annotatorInfo.getInterpreterId(),
                   annotatorInfo.getToolPath(),
                   annotatorInfo.isOnTheFly() ? annotatorInfo.getTimeout() : FIFTEEN_MINUTES,
                   toolBlackList,
                   toolMessageProcessor,
                   workingDir,
                   annotatorInfo.getOriginalFile(),
                   transfer,
                   environment,
                   annotatorInfo.isOnTheFly(),
                   ArrayUtilRt.toStringArray(parameters));
  }

  /**
   * Returns an unstarted handler in one of three shapes: a remote interpreter, a local interpreter
   * running the tool as a script, or the tool path run directly. The interpreter shapes are used
   * only when both project and interpreterId are given. An unknown id throws, and a local
   * interpreter without an executable path falls through to the direct run.
   */
  public static ProcessHandler createProcessHandler(@Nullable Project project, @NotNull String toolPath, @Nullable String interpreterId,
                                                    @NotNull QualityToolMessageProcessor processor, @Nullable String workingDir,
                                                    @Nullable PhpSdkFileTransfer transfer,
                                                    Map<String, String> environment, String... parameters)
    throws ExecutionException {
    if (project != null && !TrustedProjects.isProjectTrusted(project)) {
      throw new ExecutionException(PhpBundle.message("dialog.message.execution.quality.tools.in.untrusted.project.prohibited"));
    }
    if (project != null && StringUtil.isNotEmpty(interpreterId)) {
      PhpInterpretersManagerImpl interpretersManager = PhpInterpretersManagerImpl.getInstance(project);
      PhpInterpreter interpreter = interpretersManager.findInterpreterById(interpreterId);
      if (interpreter == null) {
        throw new ExecutionException(PhpBundle.message("can.not.find.specified.interpreter"));
      }

      if (interpreter.isRemote()) {
        PhpRemoteInterpreterManager remoteManager = PhpRemoteInterpreterManager.getInstance();
        if (remoteManager == null) {
          throw new ExecutionException(PhpRemoteInterpreterManager.getRemoteInterpreterPluginIsDisabledErrorMessage());
        }
        PhpSdkAdditionalData data = interpreter.getPhpSdkAdditionalData();
        // Validation errors from the remote interpreter data stop the run before any command is
        // built.
        String error = data.validate(project, null);
        if (StringUtil.isNotEmpty(error)) {
          throw new ExecutionException(error);
        }
        PhpCommandSettings command;
        final String interpreterPath = interpreter.getPathToPhpExecutable();
        // Same backslash rule as createToolCommandLine: the path becomes the script of the
        // interpreter's PHP executable, otherwise it is the executable. Both commands get the
        // remote manager's path mapper.
        if (interpreterPath != null && toolPath.contains("\\")) {
          command = PhpCommandSettingsBuilder.create(interpreterPath, remoteManager.createPathMapper(project, data), data);
          command.setScript(toolPath);
          disableXDebugOptions(project, interpreter, command);
        }
        else {
          command = PhpCommandSettingsBuilder.create(toolPath, remoteManager.createPathMapper(project, data), data);
        }
        // Empty parameters are dropped; the others are added as path arguments.
        for (String parameter : parameters) {
          if (!StringUtil.isEmpty(parameter)) {
            command.addPathArgument(parameter);
          }
        }
        if (StringUtil.isNotEmpty(workingDir)) {
          command.setWorkingDir(workingDir);
        }
        // The file transfer, when present, gets the final say on the command before it is turned
        // into a command line.
        if (transfer != null) {
          transfer.updateCommand(command);
        }
        // The tool path is logged as empty because the command's own argument list is logged
        // instead.
        logProcessStart("", command.getWorkingDirectory(), ArrayUtil.toStringArray(command.getArguments()));
        GeneralCommandLine cl = command.createGeneralCommandLine();
        cl = cl.withEnvironment(environment);
        cl.putUserData(NO_PTY, true);
        return remoteManager.getRemoteToolProcessHandler(project, processor, data, cl, command.getAdditionalMappings());
      }
      else {
        // Resulting command: PHP executable, then the Xdebug disable flags, then the tool path and
        // the parameters, all in that order.
        final GeneralCommandLine commandLine = new GeneralCommandLine();
        // A null or unparseable working directory leaves the command line's default working
        // directory unchanged.
        Path workingDirectory = PhpPathUtils.tryParsePath(workingDir);
        if (workingDirectory != null) {
          commandLine.withWorkingDirectory(workingDirectory);
        }
        final String interpreterPath = interpreter.getPathToPhpExecutable();
        if (interpreterPath != null) {
          commandLine.setExePath(interpreterPath);

          List<String> xdebugOptions = getXDebugOptions(interpreter, project);
          if (!xdebugOptions.isEmpty()) {
            commandLine.addParameters(xdebugOptions);
          }
          commandLine.addParameter(toolPath);
          commandLine.addParameters(parameters);
          commandLine.withEnvironment(environment);
          logProcessStart(toolPath, workingDir, parameters);

          return new QualityToolProcessHandler(commandLine, processor);
        }
      }
    }

    // Direct run, used when there is no project or no interpreter id, or when a local interpreter
    // lacks an executable path: the tool path itself is the executable.
    final GeneralCommandLine commandLine = new GeneralCommandLine();
    Path workingDirectory = PhpPathUtils.tryParsePath(workingDir);
    if (workingDirectory != null) {
      commandLine.withWorkingDirectory(workingDirectory);
    }
    commandLine.setExePath(toolPath);
    commandLine.addParameters(parameters);
    commandLine.withEnvironment(environment);
    logProcessStart(toolPath, workingDir, parameters);

    return new QualityToolProcessHandler(commandLine, processor);
  }

  /**
   * Reads the Xdebug version from the phpinfo cached under the interpreter's name and returns its
   * disable settings. Each setting is a "-d" option string, used as raw parameters or parsed by
   * disableXDebugOptions.
   */
  private static List<String> getXDebugOptions(PhpInterpreter interpreter, @NotNull Project project) {
    return XdebugUtil.getXDebugVersion(PhpInterpretersPhpInfoCacheImpl.getInstance(project).getPhpInfo(interpreter.getName())).getDisableSettings();
  }

  public static void logProcessStart(String toolPath, String workingDir, String... parameters) {
    logProcessStart(toolPath, workingDir, false, parameters);
  }

  /**
   * Logs "Running quality tool from working dir: <dir>", a newline, then the tool path and each
   * parameter after a space; quick-fix runs get " (quick-fix) " in the first line. A null working
   * directory prints as "null".
   */
  public static void logProcessStart(String toolPath, String workingDir, boolean isQuickFix, String... parameters) {
    final StringBuilder buf = new StringBuilder();
    buf.append("Running quality tool").
      append(isQuickFix ? " (quick-fix) " : " ").
      append("from working dir: ").
      append(workingDir).
      append("\n");
    buf.append(toolPath);
    Arrays.stream(parameters).forEach(p -> buf.append(' ').append(p));
    LOG.debug(buf.toString());
  }

  /**
   * Logs at info level, then builds a message with a header line, one line per parameter indented
   * by two spaces, and the hang-up text. That text reports the timeout in whole seconds, so 90500
   * ms becomes 90.
   */
  public static @NotNull @InspectionMessage String getHangupMessage(@Nullable String toolPath, int timeout, String[] params) {
    LOG.info("No response from " + toolPath + " after " + timeout + " ms");
    HtmlBuilder message = new HtmlBuilder();
    message.append(PhpBundle.message("can.not.correctly.run.the.tool.with.parameters")).append("\n");
    Arrays.stream(params).forEach((@NlsSafe String param) -> message.append("  ").append(param).append("\n"));
    message.append(PhpBundle.message("possible.tool.process.hangup.after.0.sec", timeout / 1000));
    return message.toString();
  }

  /**
   * Pairs the interpreter data, which is null when no id was given or none was found, with the
   * built command line. getToolOutputInBackground uses that data to choose the remote or the local
   * runner.
   */
  private record ToolCommandLine(@Nullable PhpSdkAdditionalData data, @NotNull GeneralCommandLine commandLine) {
  }

}
