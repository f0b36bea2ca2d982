/*
 * Moves files between the IDE and a remote PHP interpreter host: it opens a remote file in the
 * editor, creates or deletes a file under the remote helpers directory, copies mapped remote roots
 * to local paths, and stages local helper scripts in a temp directory for upload. Each remote
 * operation builds a fresh CredentialsDeployable whose transfer settings come from
 * getHelpersTransferConfig(). It then runs either a modal task or a PhpRemoteFileTransferTask.
 * createFile and deleteFromRemote run their task on one shared single-thread executor and block
 * until it finishes. Failures raised inside that task are carried back through a Ref and rethrown
 * on the calling thread.
 */
package com.jetbrains.php.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.remote.RemoteSdkCredentials;
import com.intellij.util.ConcurrencyUtil;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.plugins.remotesdk.CredentialsDeployable;
import com.jetbrains.plugins.remotesdk.RemoteTransfer;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.ExecutionContext;
import com.jetbrains.plugins.webDeployment.ExecutionContextBase;
import com.jetbrains.plugins.webDeployment.PublishUtils;
import com.jetbrains.plugins.webDeployment.TransferOperation;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import com.jetbrains.plugins.webDeployment.remoteEdit.EditRemoteFileAction;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import one.util.streamex.StreamEx;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRemoteTransfer extends RemoteTransfer {
  private static final Logger LOG = Logger.getInstance(PhpRemoteTransfer.class);
  /**
   * This executor is static and has one thread, so create and delete transfers from every instance
   * run one at a time, in the order they were submitted.
   */
  private static final ExecutorService myExecutorService = ConcurrencyUtil.newSingleThreadExecutor("PHP remote transfer");
  private static final String PHPSTORM_HELPERS = "phpstorm-helpers";

  public PhpRemoteTransfer(@Nullable Project project, @Nullable Component component, @NotNull RemoteSdkCredentials data) {
    super(project, component, data);
  }

  /**
   * Runs a cancellable modal task that connects, looks up remoteFilePath and, if found, hands it
   * to the editor action. A missing file is logged as an error and a FileSystemException only as a
   * warning, so neither reaches the caller. The method throws only when the project is null or
   * disposed.
   */
  public void editRemoteFile(@NotNull final String webServerName, @NotNull final String remoteFilePath) throws ExecutionException {
    final Project project = getProject();
    if (project != null && !project.isDisposed()) {
      final CredentialsDeployable deployable = createWebServer("EditRemoteFile");
      deployable.setName(webServerName);
      final String title = PhpRemoteSdkBundle.message("remote.interpreter.transfer.task.open.connection.title");
      ProgressManager.getInstance().run(new Task.Modal(project, title, true) {
        @Override
        public void run(@NotNull ProgressIndicator indicator) {
          try {
            final RemoteConnection connection = openConnection(title, deployable, indicator);
            final RemoteTransfer.RemoteSdkExecutionContext context = getRemoteSdkExecutionContext(indicator, connection, deployable);
            final FileObject remoteFile = context.findRemoteFile(new WebServerConfig.RemotePath(remoteFilePath), true);
            if (remoteFile == null) {
              LOG.error(PhpRemoteSdkBundle.message("remote.interpreter.transfer.task.can.not.find.file", remoteFilePath));
              return;
            }
            // The task body runs under the progress manager, so opening the editor is posted to
            // the event thread with invokeLater.
            ApplicationManager.getApplication().invokeLater(() -> EditRemoteFileAction.editRemoteFile(deployable, project, remoteFile, connection, webServerName));
          }
          catch (FileSystemException e) {
            LOG.warn(e);
          }
        }
      });
    }
    else {
      throw new ExecutionException(PhpRemoteSdkBundle.message("remote.interpreter.transfer.task.project.is.not.defined"));
    }
  }

  /**
   * Uploads fileContent to helpersPath + "/" + remoteRelativePath and returns that path. For
   * example, a helpers path "/tmp/h" and a relative path "a/b.php" give "/tmp/h/a/b.php". The
   * caller blocks until the shared executor has run the transfer.
   */
  public String createFile(@NotNull final String remoteRelativePath, @NotNull final String fileContent, final int timeout)
    throws ExecutionException {
    final Project project = getProject();
    if (project != null && !project.isDisposed()) {
      final String helpersPath = getHelpersTransferConfig().getHelpersPath();
      // A null or empty helpers path means the interpreter was never set up, so the method fails
      // before opening any connection.
      if (StringUtil.isEmpty(helpersPath)) {
        throw new ExecutionException(PhpRemoteSdkBundle.message("remote.interpreter.transfer.interpreter.is.not.initialized"));
      }
      final String targetPath = helpersPath + "/" + remoteRelativePath;

      final CredentialsDeployable deployable = createWebServer();
      final PublishConfig publishConfig = PublishConfig.getInstance(project);
      final Ref<ExecutionException> exceptionRef = new Ref<>(null);
      try {
        // The Runnable cannot throw a checked exception, so the task's ExecutionException is
        // stored in exceptionRef. get() waits for completion. An interrupt, or any other exception
        // thrown in the task (which get() wraps), is converted below.
        myExecutorService.submit(() -> {
          try {
            final String title = PhpRemoteSdkBundle.message("remote.interpreter.uploading.files.title");
            new PhpRemoteFileTransferTask(project, deployable, publishConfig, title, timeout, true) {
              @Override
              protected TransferOperation createTransferOperation(@NotNull ExecutionContext context,
                                                                  @NotNull RemoteConnection connection) throws FileSystemException {
                final FileObject remoteFile = context.findRemoteFile(new WebServerConfig.RemotePath(targetPath), false);
                return new TransferOperation.CreateRemoteFile(fileContent, remoteFile);
              }

              @Override
              protected ExecutionContext createExecutionContext(@NotNull ExecutionContextBase context, @NotNull RemoteConnection connection) {
                return getRemoteSdkExecutionContext(context.getProgressIndicator(), connection, deployable);
              }

              @Override
              protected String defaultErrorMessage() {
                return PhpRemoteSdkBundle.message("remote.interpreter.transfer.failed.to.upload.file");
              }
            }.execute();
          }
          catch (ExecutionException e) {
            exceptionRef.set(e);
          }
        }).get();
      }
      catch (InterruptedException e) {
        throw new ExecutionException(e);
      }
      catch (java.util.concurrent.ExecutionException e) {
        throw new ExecutionException(e);
      }
      // The stored failure is rethrown here, only after get() has returned, so it surfaces on the
      // caller's thread.
      if (!exceptionRef.isNull()) {
        throw exceptionRef.get();
      }

      return targetPath;
    }
    else {
      throw new ExecutionException(PhpRemoteSdkBundle.message("remote.interpreter.transfer.task.project.is.not.defined"));
    }
  }

  /**
   * Deletes remotePath (as a directory when isDirectory is true) using the same executor-and-Ref
   * pattern as createFile. Unlike createFile, the path is used as given and is not resolved
   * against the helpers path.
   */
  public void deleteFromRemote(@NotNull final String remotePath, final boolean isDirectory, final int timeout)
    throws ExecutionException {
    final Project project = getProject();
    if (project != null && !project.isDisposed()) {
      final CredentialsDeployable deployable = createWebServer();
      final PublishConfig publishConfig = PublishConfig.getInstance(project);

      final Ref<ExecutionException> exceptionRef = new Ref<>(null);
      try {
        myExecutorService.submit(() -> {
          try {
            final String title = PhpRemoteSdkBundle.message("remote.interpreter.delete.files.title");
            new PhpRemoteFileTransferTask(project, deployable, publishConfig, title, timeout, true) {
              @Override
              protected TransferOperation createTransferOperation(@NotNull ExecutionContext context,
                                                                  @NotNull RemoteConnection connection) {
                return new TransferOperation.Delete(new WebServerConfig.RemotePath(remotePath), isDirectory, false);
              }

              @Override
              protected ExecutionContext createExecutionContext(@NotNull ExecutionContextBase context, @NotNull RemoteConnection connection) {
                final RemoteSdkExecutionContext remoteSdkContext = getRemoteSdkExecutionContext(context.getProgressIndicator(), connection, deployable);
                remoteSdkContext.setPromptForOverwrite(true);
                return remoteSdkContext;
              }

              @Override
              protected String defaultErrorMessage() {
                return PhpRemoteSdkBundle.message("remote.interpreter.transfer.failed.to.delete.file");
              }
            }.execute();
          }
          catch (ExecutionException e) {
            exceptionRef.set(e);
          }
        }).get();
      }
      catch (InterruptedException e) {
        throw new ExecutionException(e);
      }
      catch (java.util.concurrent.ExecutionException e) {
        throw new ExecutionException(e);
      }
      if (!exceptionRef.isNull()) {
        throw exceptionRef.get();
      }
    }
    else {
      throw new ExecutionException(PhpRemoteSdkBundle.message("remote.interpreter.transfer.task.project.is.not.defined"));
    }
  }

  @NotNull
  private CredentialsDeployable createWebServer() {
    return createWebServer("PhpRemoteTransfer");
  }

  @NotNull
  private CredentialsDeployable createWebServer(@NotNull String prefixId) {
    final CredentialsDeployable deployable = new CredentialsDeployable();
    deployable.setId(prefixId + deployable.toString());
    getHelpersTransferConfig().createFileTransferConfig(deployable);
    return deployable;
  }

  /**
   * Builds the local helper script directory and uploads it to the configured remote helpers path.
   * An IOException while building the local directory is logged and not rethrown.
   */
  public void uploadHelpers(boolean uploadOnSnapshot) {
    try {
      final VirtualFile root = getHelpersRoot();
      final Set<String> localHelpersPath = Collections.singleton(root.getPath());
      final String helpersPath = getHelpersTransferConfig().getHelpersPath();
      uploadHelpers(uploadOnSnapshot, localHelpersPath, helpersPath, PhpRemoteSdkBundle.message("remote.interpreter.cheking.helpers.version"));
    }
    catch (IOException e) {
      LOG.error(e.getMessage());
    }
  }

  @NotNull
  public static VirtualFile createLocalHelperScriptDir(@NotNull List<PhpHelperScriptProvider> scripts) throws IOException {
    final String scriptsPath = System.getProperty("php.scripts.path");
    if (scriptsPath != null) {
      final String absoluteScriptsPath = new File(scriptsPath).getAbsolutePath();
      final VirtualFile scriptsDirectory = LocalFileSystem.getInstance().findFileByPath(absoluteScriptsPath);
      LOG.assertTrue(scriptsDirectory != null);
      return scriptsDirectory;
    }

    return createLocalScriptDir(StreamEx.of(scripts)
      .toFlatList(PhpHelperScriptProvider::getHelperScripts));
  }

  public static VirtualFile getHelpersRoot() throws IOException {
    return createLocalHelperScriptDir(PhpHelperScriptProvider.getInstances());
  }

  @NotNull
  public static VirtualFile createLocalScriptDir(@NotNull final List<? extends PhpHelperScriptProvider.PhpHelpersScript> scripts) throws IOException {
    final Ref<IOException> error = new Ref<>();
    final Ref<VirtualFile> scriptVirtualFile = new Ref<>();
    final Runnable runnable = () -> {
      final VirtualFile tempDir = LocalFileSystem.getInstance().refreshAndFindFileByPath(FileUtil.getTempDirectory());
      LOG.assertTrue(tempDir != null);
      ApplicationManager.getApplication().runWriteAction(() -> {
        try {
          // If "phpstorm-helpers" exists but is a plain file, the loop tries "phpstorm-helpers1",
          // "phpstorm-helpers2" and so on until a name is a directory or is absent. For example,
          // if the first two names are files and "phpstorm-helpers2" is missing, index ends at 2
          // and that directory is created. An existing directory is reused.
          VirtualFile helpers = LocalFileSystem.getInstance().refreshAndFindFileByPath(FileUtil.getTempDirectory() + File.separator + PHPSTORM_HELPERS);
          int index = 0;
          // skip numbered names that are taken by plain files
          while (helpers != null && !helpers.isDirectory()) {
            index ++;
            helpers = tempDir.findChild(PHPSTORM_HELPERS + index);
          }
          final String helpersName = PHPSTORM_HELPERS + (index == 0 ? "" : index);
          if (helpers == null) {
            helpers = tempDir.createChildDirectory(PhpRemoteTransfer.class, helpersName);
          }
          for (PhpHelperScriptProvider.PhpHelpersScript script : scripts) {
            // An existing script file is overwritten with the current text. Files that are already
            // in the directory but not in the list are left in place.
            VirtualFile scriptFile = helpers.findOrCreateChildData(PhpRemoteTransfer.class, script.getName());
            VfsUtil.saveText(scriptFile, script.loadText());
          }
          scriptVirtualFile.set(helpers);
        }
        catch (IOException e) {
          error.set(e);
        }
      });
    };
    ApplicationManager.getApplication().invokeAndWait(runnable);
    if (!error.isNull()) {
      throw error.get();
    }
    final VirtualFile file = scriptVirtualFile.get();
    LOG.assertTrue(file != null);
    return file;
  }

  /**
   * Copies each mapping's remote root to its local root inside one modal task that cannot be
   * cancelled from its dialog. If the project is null or disposed, nothing is copied and only a
   * warning is logged.
   */
  public void downloadFromRemote(@NotNull final List<PathMappingSettings.PathMapping> mappings) {
    final Project project = getProject();
    if (project != null && !project.isDisposed()) {

      final Task.Modal process = new Task.Modal(project, PhpRemoteSdkBundle.message("remote.interpreter.copy.remote.files.title"), false) {
        @Override
        public void run(@NotNull ProgressIndicator indicator) {

          final CredentialsDeployable deployable = new CredentialsDeployable();
          deployable.setId("CopyFromRemote" + deployable.toString());
          getHelpersTransferConfig().createFileTransferConfig(deployable);

          try{
          final RemoteConnection connection = openConnection(myTitle, deployable, indicator);
          final RemoteTransfer.RemoteSdkExecutionContext context = getRemoteSdkExecutionContext(indicator, connection, deployable);
          context.setServerSideModification(false);

          // All sources and targets are resolved before any copy starts. A FileSystemException
          // during resolution therefore stops the method before any file has been copied.
          final List<TransferOperation> operations = new ArrayList<>();
            for (PathMappingSettings.PathMapping mapping : mappings) {
              final FileObject source = connection.resolveFile(mapping.getRemoteRoot());
              final FileObject target = DeploymentPathUtils.getLocalFile(mapping.getLocalRoot());
              operations.add(new TransferOperation.Copy(source, target));
            }
            for (TransferOperation operation : operations) {
              context.getProgressIndicator().checkCanceled();
              context.getProgressIndicator().setText(operation.getProgressText(context));
              operation.execute(context);
            }
          }
          catch (FileSystemException e) {
            LOG.warn(e);
            // The exception is also passed to PublishUtils.showLoginDialogAfterAuthFail, so an
            // authentication failure can lead to a login prompt.
            PublishUtils.showLoginDialogAfterAuthFail(e, deployable);
          }
          // This line is outside the try block, so the helpers version is marked as checked even
          // when copying failed.
          getHelpersTransferConfig().setHelpersVersionChecked(true);
        }
      };

      // Without a current progress indicator, the task is started through ProgressManager on the
      // event thread and the caller waits for it. Inside an existing progress, the task body runs
      // directly on the current thread with that indicator.
      if (!ProgressManager.getInstance().hasProgressIndicator()) {
        UIUtil.invokeAndWaitIfNeeded((Runnable)() -> ProgressManager.getInstance().run(process));
      } else {
        process.run(ProgressManager.getInstance().getProgressIndicator());
      }
    } else {
      LOG.warn("Can not download files from server: project is already disposed");
    }
  }

  public void uploadHelpers() {
    uploadHelpers(true);
  }
}
