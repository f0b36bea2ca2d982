/*
 * Starts an external tool process and waits for it, either running the tool path directly or going
 * through a configured PHP interpreter, which may be remote. runToolProcess skips blacklisted
 * files and builds a handler via createProcessHandler. It then starts the handler and waits up to
 * the timeout. If the process is still running, it kills it and reports the hang through the
 * message processor. Every launch is logged with its full command.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QualityToolProcessCreator {
  private static final Logger LOG = Logger.getInstance(QualityToolProcessCreator.class.getName());

  public static void runToolProcess(@NotNull Project project, @NotNull String path,
                                    int timeout, @Nullable QualityToolBlackList blackList,
                                    @NotNull QualityToolMessageProcessor messageProcessor,
                                    @Nullable VirtualFile originalFile,
                                    String ... params) throws ExecutionException {
    // Passes no interpreter id, so the tool path is executed directly.
    runToolProcess(project, null, path, timeout, blackList, messageProcessor, originalFile, params);
  }

  public static void runToolProcess(@Nullable final Project project, @Nullable final String interpreter, @NotNull final String path,
                                    final int timeout, final @NotNull QualityToolMessageProcessor messageProcessor,
                                    final String ... params) throws ExecutionException {
    // No blacklist and no source file are passed, so the blacklist check never skips this run.
    runToolProcess(project, interpreter, path, timeout, null, messageProcessor, null, params);
  }

  public static void runToolProcess(@Nullable final Project project, @Nullable final String interpreterId, @NotNull String path,
                                    int timeout, @Nullable QualityToolBlackList blackList, QualityToolMessageProcessor messageProcessor,
                                    @Nullable VirtualFile originalFile,
                                    String ... params) throws ExecutionException {
    // A blacklisted source file is skipped entirely, and no process is started.
    if (blackList != null && originalFile != null && blackList.containsFile(originalFile)) {
      return;
    }

    ProcessHandler handler = createProcessHandler(project, path, interpreterId, messageProcessor, params);
    // The handler is started before waiting. waitFor returns once the process ends or the timeout
    // passes.
    handler.startNotify();
    handler.waitFor(timeout);
    // If the process is still running after the timeout, it is destroyed and its parameters are
    // listed in an internal message.
    if (!handler.isProcessTerminated()) {
      handler.destroyProcess();
      LOG.info("No response from " + path + " after " + timeout + " ms");
      StringBuilder infoMessage = new StringBuilder();
      infoMessage.append("Can not correctly run the tool with parameters:\n");
      for (String param : params) {
        infoMessage.append("  ").append(param).append('\n');
      }
      // The timeout is in milliseconds, so 30000 is shown as 30 sec, and any value under 1000
      // shows as 0.
      infoMessage.append("Possible tool process hangup after ").append(timeout / 1000).append(" sec.");
      messageProcessor.addInternalMessage(1, infoMessage.toString());
    }
  }

  public static ProcessHandler createProcessHandler(@Nullable final Project project, @NotNull String path,
                                                    @Nullable final String interpreterId,
                                                    @NotNull QualityToolMessageProcessor messageProcessor,
                                                    String... params) throws ExecutionException {
    // The interpreter is consulted only with a project and a non-empty interpreter id. Without
    // them, control falls through to running the path directly.
    if (project != null && StringUtil.isNotEmpty(interpreterId)) {
        PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(interpreterId);
        // An id that names no known interpreter is an error rather than a silent fallback.
        if (interpreter == null) {
          throw new ExecutionException("Can not find specified interpreter");
        }
        // A remote interpreter needs the remote interpreter manager, which is null when that
        // plugin is not enabled.
        if (interpreter.isRemote()) {
          PhpRemoteInterpreterManager instance = PhpRemoteInterpreterManager.getInstance();
          if (instance == null) {
            throw new ExecutionException("Remote interpreter can't be executed. Please enable the PHP Remote Interpreter plugin.");
          }
          // The command wraps the tool path for that interpreter, and each parameter is appended
          // as a separate argument.
          PhpCommandSettings command = instance.createPhpCommand(project, path, interpreterId, interpreter.getPhpSdkAdditionalData());
          for (String param : params) {
            command.addArgument(param);
          }
          logProcessStart(path, params);
          return createProcessHandlerByInterpreter(project, messageProcessor, command);
        }
      }
    // Local interpreters and calls without an interpreter both end here, with the tool path itself
    // as the executable.
    GeneralCommandLine cl = new GeneralCommandLine();
    cl.setExePath(path);
    cl.addParameters(params);
    logProcessStart(path, params);
    return new QualityToolProcessHandler(cl, messageProcessor);
  }

  @NotNull
  private static ProcessHandler createProcessHandlerByInterpreter(@NotNull Project project,
                                                                  @NotNull QualityToolMessageProcessor messageProcessor,
                                                                  @NotNull PhpCommandSettings command) throws ExecutionException {
    GeneralCommandLine commandLine = command.createGeneralCommandLine();
    // The command may still be remote, in which case the remote manager supplies the handler.
    if (command.isRemote()) {
      PhpRemoteInterpreterManager instance = PhpRemoteInterpreterManager.getInstance();
      if (instance == null) {
        throw new ExecutionException("Remote interpreter can't be executed. Please enable the PHP Remote Interpreter plugin.");
      }
      PhpSdkAdditionalData data = command.getAdditionalData();
      assert data != null;
      ProcessHandler handler =
        instance.getRemoteToolProcessHandler(project, messageProcessor, command.getAdditionalData(), commandLine);
      return handler;
    }
    QualityToolProcessHandler handler = new QualityToolProcessHandler(commandLine, messageProcessor);
    return handler;
  }

  private static void logProcessStart(String path, String... params) {
    StringBuilder buf = new StringBuilder();
    buf.append("Running external tool: ");
    buf.append(path);
    for (String param : params) {
      buf.append(' ').append(param);
    }
    LOG.info(buf.toString());
  }
}
