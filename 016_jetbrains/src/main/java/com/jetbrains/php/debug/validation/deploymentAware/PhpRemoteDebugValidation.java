/*
 * Checks a remote PHP debugging environment. It deploys a probe PHP script into the web folder
 * that the local base directory maps to, fetches the script over HTTP, and turns the parsed
 * environment report into a list of validation messages. validate must be called on the dispatch
 * thread; it runs one Runnable under a synchronous modal progress, and that Runnable fills a
 * shared message list that is returned at the end. The Runnable checks the server and its mapping,
 * uploads the script, reads and parses the HTTP response, and then deletes the script. Servers
 * that need transfer use TransferScriptTask, which turns a queued transfer task into a blocking
 * call through a semaphore; other servers get the file written straight into the base directory
 * inside a write action.
 */
package com.jetbrains.php.debug.validation.deploymentAware;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ResourceUtil;
import com.intellij.util.SmartList;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.concurrency.Semaphore;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.ExecutionContext;
import com.jetbrains.plugins.webDeployment.ProjectDeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.PublishUtils;
import com.jetbrains.plugins.webDeployment.TransferOperation;
import com.jetbrains.plugins.webDeployment.TransferTask;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.jetbrains.annotations.NotNull;

public class PhpRemoteDebugValidation {
  private final static Logger LOG = Logger.getInstance("#com.jetbrains.php.debug.validation.deploymentAware.PhpRemoteDebugValidation");
  /**
   * One file name serves three purposes: it is joined to the base directory for the deploy
   * mapping, joined to the web path for the URL, and looked up again during cleanup, so all three
   * places find the same file.
   */
  private final static String SCRIPT_FILE = "_intellij_phpdebug_validator.php";

  // Default HTTP timeout is specified in MS.
  private final static int RUN_HTTP_RESPONSE_TIMEOUT = 30 * 1000;

  // Permissions rw-r--r--
  private final static int TEST_PERMISSIONS = 0644;

  /**
   * Returns the collected messages once the progress finishes, and throws ProcessCanceledException
   * if the user cancels. It must be called on the dispatch thread because it opens a modal
   * progress dialog.
   */
  @NotNull
  public static List<PhpDebugValidationMessage> validate(@NotNull final Project project,
                                                         @NotNull final String serverId,
                                                         @NotNull final String debuggerId,
                                                         @NotNull final VirtualFile baseDir,
                                                         @NotNull final JComponent parentComponent) {
    ApplicationManager.getApplication().assertIsDispatchThread();
    // Unsaved editor changes are written to disk before the probe is created in the project tree
    // or deployed.
    FileDocumentManager.getInstance().saveAllDocuments();
    // Written only by the background Runnable and read by the caller only after
    // runProcessWithProgressSynchronously has returned.
    final List<PhpDebugValidationMessage> messages = new ArrayList<PhpDebugValidationMessage>();

    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // Works on a clone, so turning off overwrite-all, stopping on the first error and setting
        // 0644 permissions never change the project's stored publish settings.
        PublishConfig publishConfig = PublishConfig.getInstance(project).clone();
        publishConfig.setOverwriteAll(false);
        publishConfig.setStopOnFirstError(true);
        publishConfig.setFilePermissions(TEST_PERMISSIONS);
        final WebServerConfig server = WebServersConfigManager.getInstance().findServer(serverId);
        // An unknown server id gives a single FAIL and returns early; nothing is uploaded, so no
        // cleanup is needed.
        if (server == null) {
          PhpDebugValidationMessage message = new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.FAIL,
                                                                            PhpBundle.message("remote.debug.validation.failed.to.find.deployment.settings"));
          messages.add(message);
          return;
        }

        // getNearestMappingForLocal returns a pair, and only its first element, the mapping
        // (possibly null), is used here.
        final DeploymentPathMapping
          deploymentPath = (DeploymentPathMapping)publishConfig.getNearestMappingForLocal(baseDir.getPath(), false, true, true, server).getFirst();
        final String webPath = publishConfig.mapToWebPath(baseDir.getPath(), server);
        // Servers that don't need transfer only require a resolvable web path. Servers that need
        // transfer also require a mapping with a valid web path, which the upload task later
        // asserts.
        if (webPath == null || (server.needsTransfer() && (deploymentPath == null || !deploymentPath.isWebPathValid()))) {
          PhpDebugValidationMessage message = new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.FAIL,
                                                                            PhpBundle.message("remote.debug.validation.failed.to.map.deployment.folder"));
          messages.add(message);
        }
        else {
          // May ask the user for credentials, with parentComponent as the dialog parent. If that
          // fails, it returns before anything is uploaded.
          if (server.needsTransfer() && !PublishUtils.ensureAuthSpecified(server, parentComponent, true)) {
            PhpDebugValidationMessage message = new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.FAIL,
                                                                              PhpBundle.message(
                                                                                "remote.debug.validation.failed.to.deploy.validation.script"));
            messages.add(message);
            return;
          }

          // Filled with the remote deploy path inside the upload task's buildOperationsList, and
          // read by cleanup to find the file to delete. For local servers it stays empty.
          final Ref<WebServerConfig.RemotePath> script = new Ref<WebServerConfig.RemotePath>();
          // A failed upload has already added its own FAIL messages, and skipping cleanup avoids
          // trying to delete a script that may not exist.
          if (!uploadScript(publishConfig, server, baseDir, script, messages)) {
            return;
          }

          // The URL is the web path mapped from baseDir plus the same file name, so it points at
          // the file that was uploaded next to baseDir's deploy location.
          final String agentPath = DeploymentPathUtils.joinWebPath(webPath, SCRIPT_FILE);

          BufferedReader reader = null;
          if (LOG.isDebugEnabled()) {
            LOG.debug("Retrieving test results from: " + agentPath);
          }
          try {
            // Waits up to 30000 ms for the HTTP response.
            final FileObject httpFile =
              PublishUtils.openUrl(agentPath, RUN_HTTP_RESPONSE_TIMEOUT);
            reader = new BufferedReader(new InputStreamReader(httpFile.getContent().getInputStream()));
            // A response that cannot be parsed raises PhpEnviromentValidationException, which is
            // handled below.
            PhpEnvironmentConfiguration configuration = PhpEnvironmentConfiguration.parse(reader);
            String configurationFile = configuration.getConfigurationFile();
            if (StringUtil.isNotEmpty(configurationFile)) {
              messages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.INFO,
                                                         PhpBundle.message("remote.debug.validation.configuration.files", configurationFile)));
            }
            else {
              messages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.ERROR,
                                                         PhpBundle.message("remote.debug.validation.no.configuration.files")));
            }

            final List<PhpDebugConfiguration> debugger = configuration.getDebugConfigurations();
            // Exactly one debugger extension is accepted: zero or more than one gives an ERROR,
            // and only the single entry is checked against the project's debug state and the
            // requested debuggerId.
            if (debugger.isEmpty()) {
              messages.add(
                new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.ERROR,
                                              PhpBundle.message("remote.debug.validation.no.debugger.extension")));
            }
            else if (debugger.size() > 1) {
              messages.add(
                new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.ERROR,
                                              PhpBundle.message("remote.debug.validation.multi.debugger.extension")));
            }
            else {
              PhpProjectDebugConfiguration.State state =
                PhpProjectDebugConfiguration.getInstance(project).getState();
              debugger.get(0).validate(messages, state, debuggerId);
            }
          }
          catch (FileSystemException e) {
            LOG.warn(e);
            String message = PhpBundle.message("remote.debug.validation.failed.to.execute.script", PublishUtils.getMessage(e, false));
            PhpDebugValidationMessage error = new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.FAIL, message);
            messages.add(error);
          }
          catch (PhpEnviromentValidationException e) {
            LOG.warn(e);
            // Adds two FAIL messages: the short parse error, then a generic hint to check the
            // script's result.
            messages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.FAIL, e.getShortMessage()));
            messages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.FAIL,
                                                       PhpBundle.message("remote.debug.validation.script.result.check")));
          }
          finally {
            // Close errors are ignored, because the results have already been collected at this
            // point.
            if (reader != null) {
              try {
                reader.close();
              }
              catch (IOException ignore) {
              }
            }
          }

          // Reached after a successful check and after either caught exception, so the probe is
          // removed in those cases.
          cleanup(publishConfig, server, baseDir, script);
        }
      }

      // Returns true when the probe is in place. On failure it appends FAIL messages to the list.
      private boolean uploadScript(@NotNull final PublishConfig publishConfig,
                                   @NotNull final WebServerConfig server,
                                   @NotNull final VirtualFile baseDir,
                                   @NotNull final Ref<WebServerConfig.RemotePath> script,
                                   @NotNull final List<PhpDebugValidationMessage> messages) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Deploying validation script");
        }
        if (server.needsTransfer()) {
          final TransferScriptTask task = new TransferScriptTask(project, publishConfig, server,
                                                                 PhpBundle.message("remote.debug.validation.uploading.validation.script",
                                                                                   server.getName()), true) {
            // Called by the transfer task. It recomputes the mapping from the task's cloned
            // publish config and, as a side effect, stores the remote path in script.
            protected ResultWithErrors buildOperationsList(ExecutionContext context) throws FileSystemException {
              List<TransferOperation> operations = new ArrayList<TransferOperation>();
              DeploymentPathMapping
                launcherMapping =
                (DeploymentPathMapping)myPublishConfig
                  .getNearestMappingForLocal(baseDir.getPath(), false, true, true,
                                             server).getFirst();
              LOG.assertTrue(launcherMapping != null && launcherMapping.isWebPathValid(), "no valid mapping for " + baseDir.getPath());

              // This local path never has to exist; it is only used to compute where the probe
              // belongs on the server.
              String launcherFakeLocalPath = DeploymentPathUtils.join(baseDir.getPath(), SCRIPT_FILE);
              script.set(launcherMapping.mapToDeployPath(launcherFakeLocalPath, server));

              FileObject launcherFileTarget =
                context.findRemoteFile(launcherMapping.mapToDeployPath(launcherFakeLocalPath, server), true);
              if (LOG.isDebugEnabled()) {
                LOG.debug("Launcher file path: " + launcherFileTarget.getName().getURI());
              }

              // The file content comes from the bundled resource, not from any file on local disk.
              TransferOperation.CreateRemoteFile
                op = new TransferOperation.CreateRemoteFile(getRemoteLauncherText(), launcherFileTarget);
              operations.add(op);

              return new ResultWithErrors(operations, new DeploymentPathUtils.ErrorsAndExclusions());
            }
          };
          // Blocks this background thread until the queued task has finished.
          final boolean execute = task.execute();
          if (!execute) {
            // These are the texts the task printed as ERROR_OUTPUT, collected in print below.
            for (String error : task.getErrors()) {
              messages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.FAIL, error));
            }
          }
          return execute;
        }
        else {
          // For in-place servers the probe is written through the VFS into baseDir, created if
          // missing and overwritten otherwise.
          try {
            execute(new ThrowableRunnable<IOException>() {
              public void run() throws IOException {
                VirtualFile launcher = baseDir.findChild(SCRIPT_FILE);
                if (launcher == null) {
                  launcher = baseDir.createChildData(PhpRemoteDebugValidation.class, SCRIPT_FILE);
                }
                final String fileContent = getRemoteLauncherText();
                VfsUtil.saveText(launcher, fileContent);
              }
            });
            return true;
          }
          catch (IOException e) {
            // The IOException is rethrown from the write action by execute and becomes a FAIL
            // message.
            messages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.FAIL, PublishUtils.getMessage(e, false)));
            LOG.warn(e);
            return false;
          }
        }
      }

      // Runs the IO action inside a write action on the dispatch thread and passes any IOException
      // back to the caller, since a Runnable cannot throw it.
      private void execute(final ThrowableRunnable<IOException> runnable) throws IOException {
        final Ref<IOException> error = new Ref<IOException>();
        final Runnable r = new Runnable() {
          public void run() {
            ApplicationManager.getApplication().runWriteAction(new Runnable() {
              public void run() {
                try {
                  runnable.run();
                }
                catch (IOException ex) {
                  error.set(ex);
                }
              }
            });
          }
        };
        // When already on the dispatch thread the action runs directly; invokeAndWait is used only
        // from other threads.
        if (ApplicationManager.getApplication().isDispatchThread()) {
          r.run();
        }
        else {
          final ProgressIndicator pi = ProgressManager.getInstance().getProgressIndicator();
          // Uses the current progress indicator's modality so the write action may run while the
          // modal progress dialog is open; with no indicator it falls back to NON_MODAL.
          ApplicationManager.getApplication().invokeAndWait(r, pi != null ? pi.getModalityState() : ModalityState.NON_MODAL);
        }
        // Rethrows on the calling thread the exception captured inside the write action.
        if (!error.isNull()) {
          throw error.get();
        }
      }

      // Deletes the probe. Failures are only logged, never turned into validation messages.
      private void cleanup(@NotNull final PublishConfig publishConfig,
                           @NotNull final WebServerConfig server,
                           @NotNull final VirtualFile baseDir,
                           @NotNull final Ref<WebServerConfig.RemotePath> script) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Cleaning up");
        }
        if (server.needsTransfer()) {
          // Not cancellable, and its boolean result is ignored.
          new TransferScriptTask(project, publishConfig, server, PhpBundle.message("cleaning.up", server.getName()), false) {
            protected ResultWithErrors buildOperationsList(ExecutionContext context) throws FileSystemException {
              List<TransferOperation.Delete> result = new ArrayList<TransferOperation.Delete>();
              // script was set during the upload, and the upload must have succeeded for cleanup
              // to run.
              FileObject file = context.findRemoteFile(script.get(), true);
              if (file.exists()) {
                // The folder flag comes from the remote file type, so the Delete operation matches
                // what actually exists there.
                result.add(new TransferOperation.Delete(file, file.getType() == FileType.FOLDER, true));
              }

              return new ResultWithErrors(result, new DeploymentPathUtils.ErrorsAndExclusions());
            }
          }.execute();
        }
        else {
          try {
            execute(new ThrowableRunnable<IOException>() {
              public void run() throws IOException {
                final VirtualFile launcher = baseDir.findChild(SCRIPT_FILE);
                // A missing file is skipped quietly.
                if (launcher != null) {
                  launcher.delete(PhpRemoteDebugValidation.class);
                }
              }
            });
          }
          catch (IOException e) {
            LOG.warn(e);
          }
        }
      }
    };

    String title = PhpBundle.message("PhpServerConfigurable.remote.environment.validation.title");
    // Runs the Runnable in the background under a cancellable modal progress; the result is false
    // when the user cancelled.
    boolean complete = ProgressManager.getInstance().runProcessWithProgressSynchronously(runnable, title, true, null, parentComponent);
    if (!complete) {
      // Any partly filled message list is dropped on cancellation.
      throw new ProcessCanceledException();
    }

    return messages;
  }

  /**
   * Loads the probe script from the classpath for both deployment paths. A read failure is wrapped
   * in a RuntimeException.
   */
  public static String getRemoteLauncherText() {
    try {
      return ResourceUtil.loadText(PhpRemoteDebugValidation.class.getResource("/scripts/phpdebugger-validator.php"));
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Makes a queued ListBased transfer task blocking; subclasses supply only buildOperationsList.
   */
  private static abstract class TransferScriptTask extends TransferTask.ListBased {
    /**
     * Collects ERROR_OUTPUT text from print for uploadScript to report.
     */
    private List<String> myErrors = new SmartList<String>();
    /**
     * Taken in execute before queueing and released in run's finally block, so waitFor returns
     * once the task completes.
     */
    private final Semaphore myDone = new Semaphore();
    /**
     * Volatile because run writes it on the task's thread and execute reads it on the waiting
     * thread.
     */
    private volatile boolean myResult;

    /**
     * Only the title and the cancellable flag differ between the upload and cleanup tasks; the
     * revision tracker comes from the project.
     */
    public TransferScriptTask(@NotNull final Project project, @NotNull final PublishConfig publishConfig, @NotNull final WebServerConfig server,
                              @NotNull final String title, boolean cancellable) {
      //noinspection ConstantConditions
      super(project, true, publishConfig, server, title, false,
            true, cancellable, ProjectDeploymentRevisionTracker.getInstance(project));
    }


    protected boolean canChangeProgressText() {
      return false;
    }

    protected boolean isTolerateSetPermissionsErrors() {
      return true;
    }

    @Override
    protected void print(String text, ConsoleViewContentType contentType) {
      // Output goes to the log instead of a console; error lines are also kept for reporting.
      if (contentType == ConsoleViewContentType.ERROR_OUTPUT) {
        myErrors.add(text);
        LOG.warn(text);
      }
      else {
        LOG.info(text);
      }
    }

    /**
     * Suppresses notification balloons for these background transfers.
     */
    protected void showBalloon(MessageType type, String text, boolean isSummary) {
      // NOP
    }

    private List<String> getErrors() {
      return myErrors;
    }

    /**
     * The finally block releases the semaphore even when doRun throws, so execute never waits
     * forever; in that case myResult keeps false.
     */
    public void run(@NotNull final ProgressIndicator pi) {
      try {
        myResult = doRun(pi);
      }
      finally {
        myDone.up();
      }
    }

    /**
     * Posts queue() to the dispatch thread with invokeLater and then blocks, so calling it on the
     * dispatch thread would block the thread that has to run queue(). Here it is only called from
     * the progress Runnable.
     */
    boolean execute() {
      myDone.down();
      ApplicationManager.getApplication().invokeLater(new Runnable() {
        @Override
        public void run() {
          queue();
        }
      });
      myDone.waitFor();
      return myResult;
    }
  }
}
