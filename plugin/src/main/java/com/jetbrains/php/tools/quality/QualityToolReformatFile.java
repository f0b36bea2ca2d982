/*
 * Builds and starts an external quality tool process that rewrites a file on disk, then reloads
 * the editor document from the result. invoke is the entry point. It asks getProcessHandler for a
 * handler, which refuses untrusted projects, reads the current configuration and the subclass
 * options, and then either launches the tool directly or goes through a configured PHP
 * interpreter, which may itself be remote. The document is saved before the process starts so the
 * tool sees the editor text, and MyProcessAdapter refreshes the file and reloads the document when
 * the process ends. When no handler can be built, the user gets a notification that offers the
 * tool settings or turns the external formatter off. Subclasses supply the tool type, name,
 * configuration, options and remote arguments.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.ide.trustedProjects.TrustedProjects;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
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
import com.jetbrains.php.util.PhpPathUtils;

import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class QualityToolReformatFile {
  protected static final Logger LOG = Logger.getInstance(QualityToolReformatFile.class);

  /**
   * The order of steps matters: the listener is attached and the document saved before
   * startNotify, so the termination callback is registered in time and the tool reads the current
   * editor text rather than an older file on disk.
   */
  public void invoke(@NotNull Project project, @NotNull PsiFile file) throws IncorrectOperationException {
    final ProcessHandler processHandler = getProcessHandler(project, file);
    if (processHandler != null) {
      processHandler.addProcessListener(new MyProcessAdapter(project, file.getVirtualFile(), processHandler));
      final FileDocumentManager fileDocumentManager = FileDocumentManager.getInstance();
      // The document is read under a non-blocking read action; a null document skips the save and
      // the process still starts.
      Document document = ReadAction.nonBlocking(() -> fileDocumentManager.getDocument(file.getVirtualFile())) 
        .executeSynchronously();
      if (document != null) {
        // Saving is a write action and runAndWait blocks, so the file on disk is written before
        // the process is told to start.
        WriteAction.runAndWait(() -> {
          fileDocumentManager.saveDocument(document);
        });
      }
      processHandler.startNotify();
    }
    else {
      // Reached for a file without a virtual file and for each null return of the varargs
      // getProcessHandler: untrusted project, missing configuration, missing interpreter data, or
      // a launch failure.
      notifyAboutProcessCreationProblem(project);
    }
  }

  @Nullable
  public ProcessHandler getProcessHandler(@NotNull final Project project, @NotNull final PsiFile file) throws IncorrectOperationException {
    final VirtualFile virtualFile = file.getVirtualFile();

    return virtualFile != null ? getProcessHandler(project, virtualFile) : null;
  }

  /**
   * Overridable hook whose default returns the path stored in the configuration; both isAvailable
   * and getProcessHandler read the path through it.
   */
  protected String getToolPath(QualityToolConfiguration settings) {
    return settings.getToolPath();
  }

  public abstract QualityToolType getQualityToolType();

  /**
   * Runs the tool path itself as the executable, with the options as arguments, in the working
   * directory parsed from the given path; an ExecutionException is logged and turned into null,
   * which invoke reports through the notification.
   */
  private static ProcessHandler getLocalProcessHandler(String phpCsFixerWorkDir, List<String> options, String phpCsFixerPath) {
    GeneralCommandLine commandLine = new GeneralCommandLine();
    commandLine.setExePath(phpCsFixerPath);
    commandLine.addParameters(options);
    commandLine.withWorkingDirectory(PhpPathUtils.tryParsePath(phpCsFixerWorkDir));

    QualityToolProcessCreator.logProcessStart(commandLine.getExePath(), phpCsFixerWorkDir, true, ArrayUtil.toStringArray(options));

    try {
      return new OSProcessHandler(commandLine);
    }
    catch (ExecutionException e) {
      LOG.warn("Can not execute " + phpCsFixerPath + " with parameters: " + commandLine.getPreparedCommandLine(), e);
      return null;
    }
  }

  /**
   * Resolves the interpreter data and the interpreter by id and builds the command to suit that
   * interpreter; a missing remote manager, missing data or missing interpreter each give null.
   */
  private ProcessHandler getRemoteProcessHandler(@NotNull Project project,
                                                 @Nullable String interpreterId,
                                                 String phpCsFixerWorkDir,
                                                 List<String> options,
                                                 String phpCsFixerPath) {
    final PhpRemoteInterpreterManager remoteManager = PhpRemoteInterpreterManager.getInstance();
    if (remoteManager == null) {
      return null;
    }

    final PhpSdkAdditionalData sdkData = PhpInterpretersManagerImpl.getInstance(project).findInterpreterDataById(interpreterId);
    if (sdkData == null) {
      return null;
    }

    final PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(interpreterId);
    if (interpreter == null) {
      return null;
    }

    // A remote interpreter builds the command with PhpCommandSettings, which carries a path mapper
    // and the interpreter data. When the PHP executable is known and the tool path contains a
    // backslash, the tool path becomes a script run by that executable, with Xdebug options
    // disabled. Otherwise the tool path is used as the command itself.
    if (interpreter.isRemote()) {
      final PhpCommandSettings settings;
      try {
        String phpPath = interpreter.getPathToPhpExecutable();
        if (phpPath != null && phpCsFixerPath.contains("\\")) {
          settings = PhpCommandSettingsBuilder.create(phpPath, remoteManager.createPathMapper(project, sdkData), sdkData);
          settings.setScript(phpCsFixerPath);
          QualityToolProcessCreator.disableXDebugOptions(project, interpreter, settings);
        }
        else {
          settings = PhpCommandSettingsBuilder.create(phpCsFixerPath, remoteManager.createPathMapper(project, sdkData), sdkData);
        }
      }
      catch (ExecutionException e) {
        LOG.warn("Couldn't create PHP command with remote interpreter");
        return null;
      }

      // Arguments come from the subclass through fillArguments rather than being appended here, so
      // the subclass decides how the options and working directory appear on the remote command.
      fillArguments(options, settings, phpCsFixerWorkDir);
      // Disables Xdebug for this command
      settings.addEnv("XDEBUG_MODE", "off");

      // The interpreter's file-transfer strategy adjusts the command only after all arguments and
      // the environment are in place.
      PhpSdkFileTransfer.getSdkFileTransfer(sdkData).updateCommand(settings);

      QualityToolProcessCreator.logProcessStart(phpCsFixerPath, phpCsFixerWorkDir, ArrayUtil.toStringArray(options));

      final GeneralCommandLine commandLine = settings.createGeneralCommandLine();
      try {
        // Any exception from the remote launch, not only ExecutionException, is logged and mapped
        // to null.
        return remoteManager.getRemoteProcessHandler(project, sdkData, commandLine, true);
      }
      catch (Exception e) {
        LOG.warn("Can not execute PHP CS Fixer with parameters: " + commandLine.getPreparedCommandLine(), e); //NON-NLS
        return null;
      }
    }
    else {
      // A local interpreter runs the tool as a script, as PHP executable, then tool path, then
      // options; the working directory is set only when the path parses.
      GeneralCommandLine commandLine = new GeneralCommandLine();
      Path toolPath = PhpPathUtils.tryParsePath(phpCsFixerWorkDir);
      if (toolPath != null) {
        commandLine.withWorkingDirectory(toolPath);
      }
      String phpPath = interpreter.getPathToPhpExecutable();
      if (phpPath != null) {
        commandLine.setExePath(phpPath);
        commandLine.addParameter(phpCsFixerPath);
        commandLine.addParameters(options);
      }
      QualityToolProcessCreator.logProcessStart(phpCsFixerPath, phpCsFixerWorkDir, options.toArray(String[]::new));

      try {
        return new OSProcessHandler(commandLine);
      }
      catch (ExecutionException e) {
        LOG.warn("Can not execute " + phpCsFixerPath + " with parameters: " + commandLine.getPreparedCommandLine(), e);
        return null;
      }
    }
  }

  protected abstract void fillArguments(List<String> options,
                                        PhpCommandSettings settings,
                                        String phpCsFixerWorkDir);

  /**
   * The tool counts as available only when a configuration exists and the path returned by
   * getToolPath is non-empty.
   */
  public boolean isAvailable(@NotNull Project project) {
    final QualityToolConfiguration configuration = getCurrentConfiguration(project);
    return configuration != null && StringUtil.isNotEmpty(getToolPath(configuration));
  }

  protected abstract QualityToolConfiguration getCurrentConfiguration(@NotNull Project project);

  protected abstract String getName();

  /**
   * Defaults to the project base path, which may be null; the value is used as the tool's working
   * directory for both local and remote launches.
   */
  @Nullable
  protected String getWorkingDir(@NotNull Project project) {
    return project.getBasePath();
  }

  @Nullable
  public ProcessHandler getProcessHandler(@NotNull final Project project, VirtualFile... files) throws IncorrectOperationException {
    // An untrusted project never launches the tool; the refusal is logged at info level and null
    // is returned.
    if (!TrustedProjects.isProjectTrusted(project)) {
      LOG.info("Reformat action with Quality Tools in untrusted project is prohibited");
      return null;
    }

    final QualityToolConfiguration settings = getCurrentConfiguration(project);
    if (settings == null) {
      return null;
    }
    final String phpCsFixerWorkDir = getWorkingDir(project);
    final List<String> options = getOptions(project, files);

    String phpCsFixerPath = getToolPath(settings);
    if (settings.isLocal()) {
      return getLocalProcessHandler(getWorkingDir(project), options, phpCsFixerPath);
    }
    else {
      return getRemoteProcessHandler(project, settings.getInterpreterId(), phpCsFixerWorkDir, options, phpCsFixerPath);
    }
  }

  @NotNull
  public abstract List<String> getOptions(@NotNull final Project project, VirtualFile... files);

  protected boolean reportNonZeroCodes() {
    return true;
  }

  /**
   * Shown when no process could be created; the notification is informational, is marked as a
   * suggestion, and carries two expiring actions.
   */
  public void notifyAboutProcessCreationProblem(Project project) {
    Notification notification = QualityToolExternalFormatter.NOTIFICATION_GROUP
      .createNotification(PhpBundle.message("php.external.formatter.title"), PhpBundle.message("external.formatter.couldnt.run.tool", getName()),
                        NotificationType.INFORMATION);
    notification.setSuggestionType(true);
    notification.addAction(NotificationAction.createSimpleExpiring(PhpBundle.message("open.tool.settings", getName()),
      () -> {
        notification.expire();
        // The tool type is read once and captured by the anonymous configurable, which returns it
        // from getQualityToolType; the settings dialog is not opened if the project was disposed
        // in the meantime.
        QualityToolType qualityToolType = getQualityToolType();
        if (!project.isDisposed()) {
          PhpUiUtil.editConfigurable(project, new QualityToolConfigurableList(project, qualityToolType, null) {
            @Override
            protected QualityToolType getQualityToolType() {
              return qualityToolType;
            }
          });
        }
      }));

    // The second action sets the project's external formatter choice to NO.
    notification.addAction(NotificationAction.createSimpleExpiring(PhpBundle.message("turn.off.external.formatter", getName()),
      () -> QualityToolsExternalFormatterConfiguration.getInstance(project)
        .setExternalFormatter(QualityToolsExternalFormatterConfiguration.ExternalFormatter.NO)));
    Notifications.Bus.notify(notification, project);
  }

  /**
   * Listener that invoke attaches before the process starts; it keeps the file to refresh and the
   * handler it must detach from.
   */
  public static class MyProcessAdapter extends ProcessAdapter {
    @NotNull
    protected final Project myProject;
    @NotNull
    protected final VirtualFile myVirtualFile;
    protected final ProcessHandler myProcessHandler;

    public MyProcessAdapter(@NotNull Project project, @NotNull VirtualFile virtualFile, ProcessHandler processHandler) {
      myProject = project;
      myVirtualFile = virtualFile;
      myProcessHandler = processHandler;
    }

    @Override
    public void processTerminated(@NotNull ProcessEvent event) {
      VfsUtil.markDirtyAndRefresh(false, false, false, myVirtualFile);
      reloadDocumentFromDisk();
      myProcessHandler.removeProcessListener(this);
    }


    /**
     * The reload runs later on the event thread in non-modal state. It is skipped when the project
     * is disposed, when the file is invalid, when no document is cached, or when the document has
     * unsaved changes, so edits made while the tool ran are not replaced by the tool's output.
     */
    private void reloadDocumentFromDisk() {
      ApplicationManager.getApplication().invokeLater(() -> {
        if (myProject.isDisposed() || !myVirtualFile.isValid()) {
          return;
        }
        FileDocumentManager fdm = FileDocumentManager.getInstance();
        final Document doc = fdm.getCachedDocument(myVirtualFile);
        if (doc != null && !fdm.isDocumentUnsaved(doc)) {
          fdm.reloadFromDisk(doc, myProject);
        }
      }, ModalityState.nonModal());
    }
  }
}
