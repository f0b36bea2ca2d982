/*
 * Runs an external PHP quality tool over a single file to reformat it in place, then has the IDE
 * reread the changed file from disk. `invoke` obtains a process handler from `getProcessHandler`,
 * which refuses untrusted projects and picks either a direct local command or an interpreter-based
 * command from the current tool configuration. Before the process starts, `invoke` attaches
 * `MyProcessAdapter` and saves the open document. Subclasses supply the tool type, configuration,
 * name and command-line options. When no handler can be built, the user is shown a notification
 * with actions to open the tool settings or turn the external formatter off.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.ide.impl.TrustedProjects;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.config.interpreters.PhpSdkFileTransfer;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.ui.PhpUiUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class QualityToolReformatFile {
  protected static final Logger LOG = Logger.getInstance(QualityToolReformatFile.class);

  /**
   * Listener that, once the tool process ends, refreshes the file in the virtual file system so
   * the editor picks up the tool's on-disk changes.
   */
  public static class MyProcessAdapter extends ProcessAdapter {
    @NotNull
    protected final VirtualFile myVirtualFile;
    /**
     * Kept so the listener can detach itself from this handler when the process terminates.
     */
    protected final ProcessHandler myProcessHandler;

    public MyProcessAdapter(@NotNull VirtualFile virtualFile, ProcessHandler processHandler) {
      myVirtualFile = virtualFile;
      myProcessHandler = processHandler;
    }


    @Override
    public void onTextAvailable(@NotNull final ProcessEvent event, @NotNull final Key outputType) {
      super.onTextAvailable(event, outputType);
    }

    @Override
    public void processTerminated(@NotNull ProcessEvent event) {
      // Non-recursive refresh of just this file; without it the IDE could keep showing the text
      // from before the tool ran.
      VfsUtil.markDirtyAndRefresh(false, false, false, myVirtualFile);
      // Each adapter serves a single run, so it unregisters itself to avoid lingering on the
      // handler.
      myProcessHandler.removeProcessListener(this);
    }
  }

  /**
   * Nothing is started when no handler is returned; the user gets the process-creation
   * notification instead.
   */
  public void invoke(@NotNull final Project project, @NotNull PsiFile file) throws IncorrectOperationException {
    final ProcessHandler processHandler = getProcessHandler(project, file);
    if (processHandler != null) {
      // The listener is added before `startNotify` so the termination event that triggers the
      // refresh is not missed.
      processHandler.addProcessListener(new MyProcessAdapter(file.getVirtualFile(), processHandler));
      final FileDocumentManager documentManager = FileDocumentManager.getInstance();
      Document document = documentManager.getDocument(file.getVirtualFile());
      // Unsaved edits are written to disk first, because the tool reads and rewrites the file on
      // disk rather than the in-memory document.
      if (document != null) {
        // Saving a document needs write access, so it runs inside a write action and this call
        // waits for it to finish.
        WriteAction.runAndWait(() -> documentManager.saveDocument(document));
      }
      processHandler.startNotify();
    }
    else {
      notifyAboutProcessCreationProblem(project);
    }
  }

  @Nullable
  public ProcessHandler getProcessHandler(@NotNull Project project, @NotNull PsiFile file) throws IncorrectOperationException {
    if (!TrustedProjects.isTrusted(project)) {
      LOG.info("Reformat action with Quality Tools in untrusted project is prohibited");
      return null;
    }

    VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) {
      return null;
    }
    final QualityToolConfiguration settings = getCurrentConfiguration(project);
    if (settings != null) {
      final String workingDirectory = getWorkingDir(project);
      List<String> arguments = getOptions(project, virtualFile);
      String toolPath = getToolPath(settings);
      // A local configuration runs the tool path directly; otherwise the command goes through the
      // PHP interpreter whose id the configuration stores.
      return settings.isLocal()
             ? getLocalProcessHandler(workingDirectory, arguments, toolPath)
             : getRemoteProcessHandler(project, settings.getInterpreterId(), workingDirectory,
                                       arguments, toolPath);
    }
    return null;
  }

  /**
   * Hook that lets subclasses change which path is executed; `isAvailable` also relies on it.
   */
  protected String getToolPath(QualityToolConfiguration settings) {
    return settings.getToolPath();
  }

  public abstract QualityToolType getQualityToolType();

  /**
   * Builds the process for a locally configured tool: the tool path is the executable, the options
   * are its arguments, and the working directory is set unconditionally.
   */
  private static ProcessHandler getLocalProcessHandler(final String workingPath, List<String> tempOptions, String toolPath) {
    final GeneralCommandLine generalCommandLine = new GeneralCommandLine();
    generalCommandLine.setExePath(toolPath);
    generalCommandLine.addParameters(tempOptions);
    generalCommandLine.setWorkDirectory(workingPath);

    QualityToolProcessCreator.logProcessStart(generalCommandLine.getExePath(), workingPath,
                                              true, ArrayUtil.toStringArray(tempOptions));
    try {
      return new OSProcessHandler(generalCommandLine);
    }
    catch (ExecutionException e) {
      LOG.warn("Can not execute " + toolPath + " with parameters: " +
               generalCommandLine.getPreparedCommandLine(), e);
    }
    // Reached only when starting the process threw; the caller treats null as "could not run".
    return null;
  }

  /**
   * Despite its name, this handles both remote and local interpreters, returning null whenever the
   * manager, interpreter data or interpreter cannot be found or the command cannot be built.
   */
  private ProcessHandler getRemoteProcessHandler(@NotNull final Project project, @Nullable String interpreterId,
                                                 String workingPath, List<String> options, String toolPath) {
    PhpRemoteInterpreterManager pManager = PhpRemoteInterpreterManager.getInstance();
    if (pManager == null) return null;

    final PhpSdkAdditionalData additionalData = PhpInterpretersManagerImpl.getInstance(project).findInterpreterDataById(interpreterId);
    if (additionalData == null) {
      return null;
    }
    PhpInterpreter phpInterpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(interpreterId);
    if (phpInterpreter == null) {
      return null;
    }
    if (phpInterpreter.isRemote()) {
      PhpCommandSettings commandSettings;
      try {
        String pathToPhpExecutable = phpInterpreter.getPathToPhpExecutable();
        // When the PHP executable path is known and the tool path contains a backslash, the tool
        // runs as a script of that PHP executable with Xdebug options disabled; otherwise the tool
        // path itself is the command.
        if (pathToPhpExecutable != null && toolPath.contains("\\")) {
          commandSettings = PhpCommandSettingsBuilder.create(pathToPhpExecutable, pManager.createPathMapper(project, additionalData),
                                                             additionalData);
          commandSettings.setScript(toolPath);
          QualityToolProcessCreator.disableXDebugOptions(project, phpInterpreter, commandSettings);
        }
        else {
          commandSettings = PhpCommandSettingsBuilder.create(toolPath, pManager.createPathMapper(project, additionalData), additionalData);
        }
      }
      catch (final ExecutionException e) {
        LOG.warn("Couldn't create PHP command with remote interpreter");
        return null;
      }
      // Subclasses add the options and working directory to the remote command in their own way.
      fillArguments(options, commandSettings, workingPath);

      // Lets the interpreter's file transfer adjust the command before the command line is created
      // from it.
      PhpSdkFileTransfer.getSdkFileTransfer(additionalData).updateCommand(commandSettings);
      QualityToolProcessCreator.logProcessStart(toolPath, workingPath, ArrayUtil.toStringArray(options));

      GeneralCommandLine commandLine = commandSettings.createGeneralCommandLine();
      try {
        return pManager.getRemoteProcessHandler(project, additionalData, commandLine, true);
      }
      catch (Exception e) {
        LOG.warn("Can not execute PHP CS Fixer with parameters: " +
                 commandLine.getPreparedCommandLine(), e);
        return null;
      }
    } else {
      // For a local interpreter, the command is PHP followed by the tool path and then the
      // options, so the tool runs as a PHP script.
      final GeneralCommandLine commandLine = new GeneralCommandLine();
      if (StringUtil.isNotEmpty(workingPath)) {
        commandLine.setWorkDirectory(workingPath);
      }
      final String phpExe = phpInterpreter.getPathToPhpExecutable();
      if (phpExe != null) {
        commandLine.setExePath(phpExe);
        commandLine.addParameter(toolPath);
        commandLine.addParameters(options);
      }
      QualityToolProcessCreator.logProcessStart(toolPath, workingPath,options.toArray(new String[]{}));
      try {
        return new OSProcessHandler(commandLine);
      }
      catch (ExecutionException e) {
        LOG.warn("Can not execute " + toolPath + " with parameters: " + commandLine.getPreparedCommandLine(), e);
      }
      return null;
    }
  }

  protected abstract void fillArguments(List<String> options, PhpCommandSettings commandSettings, String workingPath);

  /**
   * Available only when a configuration exists and its tool path, as returned by `getToolPath`, is
   * non-empty.
   */
  public boolean isAvailable(@NotNull final Project project) {
    QualityToolConfiguration configuration = getCurrentConfiguration(project);
    return configuration != null && StringUtil.isNotEmpty(getToolPath(configuration));
  }

  protected abstract QualityToolConfiguration getCurrentConfiguration(@NotNull Project project);

  abstract protected String getName();

  @Nullable
  protected String getWorkingDir(@NotNull Project project) {
    return project.getBasePath();
  }

  @NotNull
  public abstract List<String> getOptions(@NotNull Project project, @NotNull VirtualFile file);

  protected boolean reportNonZeroCodes() {
    return true;
  }

  public void notifyAboutProcessCreationProblem(Project project) {
    Notification notification =
      QualityToolExternalFormatter.NOTIFICATION_GROUP.createNotification(PhpBundle.message("php.external.formatter.title"),
                                                                         PhpBundle.message("external.formatter.couldnt.run.tool",
                                                                                           getName()), NotificationType.INFORMATION);
    // The notification is marked as a suggestion, and each of its two actions expires it once
    // clicked.
    notification.setSuggestionType(true);
    notification.addAction(
      NotificationAction.createSimpleExpiring(PhpBundle.message("open.tool.settings", getName()), () -> {
        notification.expire();
        QualityToolType toolType = getQualityToolType();

        // The project may be disposed by the time the action is clicked, so settings open only
        // while it is still alive.
        if (!project.isDisposed()) {
          PhpUiUtil.editConfigurable(project,
                                     new QualityToolConfigurableList(project, toolType, null) {
                                       @Override
                                       protected QualityToolType getQualityToolType() {
                                         return toolType;
                                       }
                                     });
        }
      }));

    notification.addAction(
      NotificationAction.createSimpleExpiring(PhpBundle.message("turn.off.external.formatter", getName()),
                                              () -> QualityToolsExternalFormatterConfiguration.getInstance(project)
                                                .setExternalFormatter(QualityToolsExternalFormatterConfiguration.ExternalFormatter.NO)));
    Notifications.Bus.notify(notification, project);
  }
}
