/*
 * Moves files between the IDE and the host of a remote PHP interpreter, using deployment
 * connections built from the SDK's remote credentials. Each public operation first checks that the
 * project exists and is not disposed. It then builds a one-off WebServerConfig, opens a connection
 * and wraps it in a remote SDK execution context. Upload and delete run on one shared
 * single-thread executor and block the caller on the Future, carrying any ExecutionException back
 * through a Ref; edit and download run as modal tasks. Helper scripts are read from providers,
 * written into a temp directory inside a write action on the event dispatch thread, and that
 * directory is passed to the inherited uploadHelpers overload.
 */
package com.jetbrains.php.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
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
import com.intellij.util.ResourceUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.plugins.remotesdk.RemoteSdkUtil;
import com.jetbrains.plugins.remotesdk.RemoteTransfer;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.ExecutionContext;
import com.jetbrains.plugins.webDeployment.ExecutionContextBase;
import com.jetbrains.plugins.webDeployment.PublishUtils;
import com.jetbrains.plugins.webDeployment.TransferOperation;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import com.jetbrains.plugins.webDeployment.remoteEdit.EditRemoteFileAction;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRemoteTransfer extends RemoteTransfer {
  private static final Logger LOG = Logger.getInstance(PhpRemoteTransfer.class);
  /**
   * One static thread serves every instance, so uploads and deletes from all transfer objects run
   * one at a time in submission order, and each caller waits in get() until its own task has
   * finished.
   */
  private static final ExecutorService myExecutorService = Executors.newSingleThreadExecutor(ConcurrencyUtil.newNamedThreadFactory("PHP remote transfer"));
  /**
   * Base name of the local temp folder that receives generated helper scripts; a number is
   * appended when a plain file already holds the name.
   */
  private static final String PHPSTORM_HELPERS = "phpstorm-helpers";

  public PhpRemoteTransfer(@Nullable Project project, @Nullable Component component, @NotNull RemoteSdkCredentials data) {
    super(project, component, data);
  }

  /**
   * Resolves the remote path over a fresh connection inside a cancellable modal task, then hands
   * the file to the editor action. A missing file is logged as an error and file-system failures
   * as warnings, so only a missing or disposed project makes this method throw.
   */
  public void editRemoteFile(@NotNull final String webServerName, @NotNull final String remoteFilePath) throws ExecutionException {
    final Project project = getProject();
    if (project != null && !project.isDisposed()) {
      final WebServerConfig webServerConfig = createWebServer("EditRemoteFile");
      // The display name comes from the caller, while the id stays the generated one.
      webServerConfig.setName(webServerName);
      final String title = PhpBundle.message("remote.interpreter.transfer.task.open.connection.title");
      ProgressManager.getInstance().run(new Task.Modal(project, title, true) {
        public void run(@NotNull ProgressIndicator indicator) {
          try {
            RemoteConnection connection = openConnection(PhpBundle.message("remote.interpreter.transfer.task.open.connection.title"),
                                                         webServerConfig, indicator);
            RemoteSdkExecutionContext context = getRemoteSdkExecutionContext(indicator, connection, webServerConfig);
            final FileObject remoteFile =
              context.findRemoteFile(new WebServerConfig.RemotePath(remoteFilePath), true);
            if (remoteFile == null) {
              LOG.error(PhpBundle.message("remote.interpreter.transfer.task.can.not.find.file", remoteFilePath));
              return;
            }
            // Opening the editor is queued onto the UI thread rather than done inside the
            // background task.
            ApplicationManager.getApplication().invokeLater(new Runnable() {
              public void run() {
                EditRemoteFileAction.editRemoteFile(webServerConfig, project, remoteFile, connection, webServerName);
              }
            });
          }
          catch (FileSystemException e) {
            LOG.warn(e);
          }
        }
      });
    }
    else {
      throw new ExecutionException(PhpBundle.message("remote.interpreter.transfer.task.project.is.not.defined"));
    }
  }

  /**
   * Uploads fileContent to helpersPath + "/" + remoteRelativePath and returns that remote path;
   * for example, helpers path "/opt/h" and "a/b.php" give "/opt/h/a/b.php". The call blocks until
   * the shared transfer thread has run the task.
   */
  public String createFile(@NotNull String remoteRelativePath, @NotNull final String fileContent, final int timeout)
    throws ExecutionException {
    final Project project = getProject();
    if (project != null && !project.isDisposed()) {
      final String helpersPath = getRemoteSdkCredentials().getHelpersPath();
      // The target is built under the helpers path, so an empty or null one is rejected before
      // anything is submitted.
      if (StringUtil.isEmpty(helpersPath)) {
        throw new ExecutionException("Remote interpreter is not fully initialized, please, try to <a href='update'>reload interpreter</a>");
      }
      final String targetPath = helpersPath + "/" + remoteRelativePath;
      final WebServerConfig webServerConfig = createWebServer("UploadFile");
      final PublishConfig publishConfig = PublishConfig.getInstance(project);
      // A checked ExecutionException cannot leave Runnable.run, so the task stores it here and the
      // calling thread rethrows it once get() has returned.
      final Ref<ExecutionException> exceptionRef = new Ref<ExecutionException>(null);
      try {
        myExecutorService.submit(new Runnable() {
          public void run() {
            try {
              final String title = "Uploading file to the remote environment";
              new PhpRemoteFileTransferTask(project, webServerConfig, publishConfig, title, timeout, true) {
                @Override
                protected TransferOperation createTransferOperation(@NotNull ExecutionContext context,
                                                                    @NotNull RemoteConnection connection) throws FileSystemException {
                  FileObject remoteFile = context.findRemoteFile(new WebServerConfig.RemotePath(targetPath), false);
                  // The create operation writes the given text into the resolved remote file
                  // object.
                  return new TransferOperation.CreateRemoteFile(fileContent, remoteFile);
                }

                @Override
                protected ExecutionContext createExecutionContext(@NotNull ExecutionContextBase context,
                                                                  @NotNull RemoteConnection connection) {
                  return getRemoteSdkExecutionContext(context.getProgressIndicator(), connection, webServerConfig);
                }

                @Override
                protected String defaultErrorMessage() {
                  return "Failed to upload target file to the remote server";
                }
              }.execute();
            }
            catch (ExecutionException e) {
              exceptionRef.set(e);
            }
          }
        }).get();
      }
      catch (InterruptedException e) {
        // An interrupt while this thread waits on the Future is rewrapped as the IDE's
        // ExecutionException.
        throw new ExecutionException(e);
      }
      catch (java.util.concurrent.ExecutionException e) {
        // An unchecked failure inside the runnable arrives wrapped by the Future and is rewrapped
        // again here.
        throw new ExecutionException(e);
      }
      // Read only after get() has returned, when the task is finished and the Ref is either set or
      // still null.
      if (!exceptionRef.isNull()) {
        throw exceptionRef.get();
      }
      return targetPath;
    }
    else {
      throw new ExecutionException("Can not execute operation, project is undefined or disposed");
    }
  }

  /**
   * Deletes remotePath as a file or directory according to isDirectory, using the same
   * submit-and-wait pattern as createFile; unlike createFile, the path is used as given rather
   * than joined to the helpers path.
   */
  public void deleteFromRemote(@NotNull final String remotePath,
                               final boolean isDirectory,
                               final int timeout) throws ExecutionException {
    final Project project = getProject();
    if (project != null && !project.isDisposed()) {
      final WebServerConfig webServerConfig = createWebServer("DeleteFile");
      final PublishConfig publishConfig = PublishConfig.getInstance(project);
      final Ref<ExecutionException> exceptionRef = new Ref<ExecutionException>(null);
      try {
        myExecutorService.submit(new Runnable() {
          public void run() {
            try {
              new PhpRemoteFileTransferTask(project, webServerConfig, publishConfig, "Delete file from the remote environment",
                                            timeout, true) {
                @Override
                protected TransferOperation createTransferOperation(@NotNull ExecutionContext context,
                                                                    @NotNull RemoteConnection connection) throws FileSystemException {
                  return new TransferOperation.Delete(new WebServerConfig.RemotePath(remotePath), isDirectory, false);
                }

                @Override
                protected ExecutionContext createExecutionContext(@NotNull ExecutionContextBase context,
                                                                  @NotNull RemoteConnection connection) {
                  RemoteSdkExecutionContext overwrite = getRemoteSdkExecutionContext(context.getProgressIndicator(), connection, webServerConfig);
                  // Overwrite prompting is switched on for this delete context only; createFile
                  // leaves its context at the default.
                  overwrite.setPromptForOverwrite(true);
                  return overwrite;
                }

                @Override
                protected String defaultErrorMessage() {
                  return "Failed to delete file from the remote server";
                }
              }.execute();
            }
            catch (ExecutionException e) {
              exceptionRef.set(e);
            }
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
    } else {
      throw new ExecutionException("Can not execute operation, project is undefined or disposed");
    }
  }

  @NotNull
  private WebServerConfig createWebServer(@NotNull String prefixId) {
    // The transfer settings come straight from the SDK credentials, so every operation reaches the
    // same host the interpreter uses.
    FileTransferConfig fileTransferConfig = RemoteSdkUtil.createFromRemoteCredentials(getRemoteSdkCredentials());
    final WebServerConfig webServerConfig = new WebServerConfig();
    webServerConfig.setFileTransferConfig(fileTransferConfig);
    // The id is prefixId followed by the config's toString, for example "UploadFile" plus that
    // text, which tags each config with the operation that made it.
    webServerConfig.setId(prefixId + webServerConfig.toString());
    return webServerConfig;
  }

  /**
   * Builds the local helper directory from every registered provider and passes it, as a single
   * path, to the inherited overload together with the credentials' remote helpers path. A failure
   * to build the directory is only logged, so no ExecutionException reaches the caller.
   */
  public void uploadHelpers(boolean uploadOnSnapshot) {
    try {
      PhpHelperScriptProvider[] helperScripts = PhpHelperScriptProvider.getInstances();
      VirtualFile root = createLocalHelperScriptDir(helperScripts);
      final Set<String> helperPaths = Collections.singleton(root.getPath());

      final String remoteHelperPath = getRemoteSdkCredentials().getHelpersPath();
      final String progressMessage = "Checking PhpStorm helpers version...";
      uploadHelpers(uploadOnSnapshot, helperPaths, remoteHelperPath, progressMessage);
    }
    catch (ExecutionException e) {
      LOG.error(e.getMessage());
    }
  }

  /**
   * When the system property php.scripts.path is set, that directory is returned as it is and the
   * providers are not read; otherwise each provider's resource text is loaded and written under
   * the temp directory.
   */
  @NotNull
  public static VirtualFile createLocalHelperScriptDir(@NotNull PhpHelperScriptProvider... scripts) throws ExecutionException {
    String scriptsPath = System.getProperty("php.scripts.path");
    if (scriptsPath != null) {
      String absoluteScriptsPath = new File(scriptsPath).getAbsolutePath();
      VirtualFile scriptsDirectory = LocalFileSystem.getInstance().findFileByPath(absoluteScriptsPath);
      // The property must name a directory that already exists on the local file system.
      LOG.assertTrue(scriptsDirectory != null);
      return scriptsDirectory;
    }

    List<PhpHelpersScriptData> pairs = ContainerUtil.newArrayList();
    for (PhpHelperScriptProvider scriptProvider : scripts) {
      String helperScriptText = getHelperScriptText(scriptProvider);
      pairs.add(new PhpHelpersScriptData(scriptProvider.getHelperScriptName(), helperScriptText));
    }

    return createLocalScriptDir(pairs);
  }

  /**
   * Loads the provider's bundled resource as text; an I/O failure becomes an unchecked
   * RuntimeException, which is not caught by the ExecutionException handler in uploadHelpers.
   */
  public static String getHelperScriptText(@NotNull PhpHelperScriptProvider helperScriptName) {
    try {
      URL resource = helperScriptName.getHelperScriptResourceUrl();
      return ResourceUtil.loadText(resource);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Writes every script into a helpers folder under the system temp directory and returns that
   * folder. The file work runs in a write action on the event dispatch thread through
   * invokeAndWait, so the caller blocks, and the result and any error come back through the two
   * Refs.
   */
  @NotNull
  public static VirtualFile createLocalScriptDir(@NotNull final List<PhpHelpersScriptData> scripts) throws ExecutionException {
    final Ref<IOException> error = new Ref<IOException>();
    final Ref<VirtualFile> scriptVirtualFile = new Ref<VirtualFile>();

    Runnable runnable = new Runnable() {
      public void run() {
        // Refreshing first makes the virtual file system match what is currently on disk before
        // children are looked up.
        VirtualFile tempDir = LocalFileSystem.getInstance().refreshAndFindFileByPath(FileUtil.getTempDirectory());
        LOG.assertTrue(tempDir != null);
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
          public void run() {
            try {
              VirtualFile helpers = LocalFileSystem.getInstance().refreshAndFindFileByPath(FileUtil.getTempDirectory() + File.separator + PHPSTORM_HELPERS);
              // a plain file may occupy the name, so look for the next free numbered one
              int index = 0;
              // An existing directory ends the search and is reused, so script files from an
              // earlier run stay in it next to the new ones.
              while (helpers != null && !helpers.isDirectory()) {
                index++;
                helpers = tempDir.findChild(PHPSTORM_HELPERS + index);
              }
              // Index 0 means the bare name; after skipping one plain file the index is 1, giving
              // the base name followed by "1".
              String helpersName = PHPSTORM_HELPERS + (index == 0 ? "" : index);
              if (helpers == null) {
                helpers = tempDir.createChildDirectory(PhpRemoteTransfer.class, helpersName);
                if (helpers == null) {
                  throw new IOException("Can't create directory " + helpersName);
                }
              }
              for (PhpHelpersScriptData script : scripts) {
                // A script whose name already exists in the folder has its text replaced; other
                // files there are left alone.
                VirtualFile file = helpers.findOrCreateChildData(PhpRemoteTransfer.class, script.myScriptName);
                if (file == null) {
                  throw new IOException("Can't create file " + script.myScriptName);
                }
                VfsUtil.saveText(file, script.myScriptText);
              }
              scriptVirtualFile.set(helpers);
            }
            catch (IOException e) {
              error.set(e);
            }
          }
        });
      }
    };
    // Using the modality of a running progress indicator lets the runnable execute while that
    // modal progress dialog is open; with no indicator it runs at non-modal state.
    ProgressIndicator pi = ProgressManager.getInstance().getProgressIndicator();
    ApplicationManager.getApplication().invokeAndWait(runnable, pi != null ? pi.getModalityState() : ModalityState.NON_MODAL);
    if (!error.isNull()) {
      // Only the message of the I/O error is kept in the thrown exception.
      throw new ExecutionException(error.get().getMessage());
    }
    VirtualFile file = scriptVirtualFile.get();
    LOG.assertTrue(file != null);
    return file;
  }

  /**
   * Copies each mapping's remote root onto its local root over one connection, inside a modal task
   * that cannot be cancelled from its dialog. File-system failures are logged, and on an
   * authentication failure the password is cleared unless it is stored.
   */
  public void downloadFromRemote(@NotNull final List<PathMappingSettings.PathMapping> mappings) {
    String myTitle = "Copying remote files...";
    Project project = getProject();
    if (project != null && !project.isDisposed()) {
      Task.Modal process = new Task.Modal(project, myTitle, false) {

        public void run(@NotNull ProgressIndicator indicator) {
          FileTransferConfig fileTransferConfig = RemoteSdkUtil.createFromRemoteCredentials(getRemoteSdkCredentials());
          final WebServerConfig webServerConfig = new WebServerConfig();
          webServerConfig.setFileTransferConfig(fileTransferConfig);
          webServerConfig.setId("CopyFromRemote" + webServerConfig.toString());

          try {
            RemoteConnection connection = openConnection(myTitle, webServerConfig, indicator);
            RemoteSdkExecutionContext context = getRemoteSdkExecutionContext(indicator, connection, webServerConfig);
            context.setServerSideModification(false);

            // Every source and target is resolved before any copy starts, so a path that fails to
            // resolve ends the task before files are copied.
            List<TransferOperation> operations = ContainerUtil.newArrayList();
            for (PathMappingSettings.PathMapping mapping : mappings) {
              FileObject source = connection.getFileSystem().resolveFile(mapping.getRemoteRoot());
              FileObject target = DeploymentPathUtils.getLocalFile(mapping.getLocalRoot());
              operations.add(new TransferOperation.Copy(source, target));
            }
            for (TransferOperation operation : operations) {
              // Cancellation is checked between operations, not inside a single copy.
              context.getProgressIndicator().checkCanceled();
              context.getProgressIndicator().setText(operation.getProgressText(context));
              operation.execute(context);
            }
          }
          catch (FileSystemException e) {
            LOG.warn(e);
            if (PublishUtils.isAuthFail(e)) {
              PublishUtils.clearPasswordIfNotStored(webServerConfig.getFileTransferConfig());
            }
          }
          // Sits after the try, so it runs both on success and after a caught FileSystemException;
          // any other exception skips it.
          getRemoteSdkCredentials().setHelpersVersionChecked(true);
        }
      };

      // With no progress indicator on this thread, the task is started through ProgressManager on
      // the event dispatch thread and waited for; inside an existing progress it runs directly on
      // the current thread with that indicator.
      if (!ProgressManager.getInstance().hasProgressIndicator()) {
        UIUtil.invokeAndWaitIfNeeded(new Runnable() {
          public void run() {
            ProgressManager.getInstance().run(process);
          }
        });
      }
      else {
        process.run(ProgressManager.getInstance().getProgressIndicator());
      }
    }
    else {
      LOG.warn("Can not download files from server: project is already disposed");
    }
  }

  /**
   * Same as uploadHelpers(true).
   */
  public void uploadHelpers() {
    uploadHelpers(true);
  }

  /**
   * Name and text of one helper script; the name becomes the file name inside the helpers folder
   * and the text its content.
   */
  private static class PhpHelpersScriptData {
    public String myScriptName;
    public String myScriptText;

    private PhpHelpersScriptData(@NotNull String scriptName, @NotNull String scriptText) {
      myScriptName = scriptName;
      myScriptText = scriptText;
    }
  }
}
