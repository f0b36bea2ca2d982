/*
 * Checks whether a remote PHP environment is ready for debugging. It places a bundled PHP
 * validator script in the folder that maps to the project's base directory, then opens the
 * script's web URL. It parses the response into an environment configuration and turns the result
 * into validation messages, after which it removes the script again. When the server needs a
 * transfer, upload and removal run as deployment transfer tasks that are queued on the event
 * dispatch thread. The background progress thread waits for them through a semaphore. Otherwise
 * the script is written and deleted directly in the local base directory through the VFS inside
 * write actions.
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
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.debug.validation.deploymentAware.PhpRemoteDebugValidation");
  /**
   * One name serves as the remote file name, the local child name and the last segment of the URL
   * that is opened, so upload, request and cleanup all point at the same file.
   */
  private static final String SCRIPT_FILE = "_intellij_phpdebug_validator.php";
  /**
   * Thirty seconds, in milliseconds, allowed for the script's response when its URL is opened.
   */
  private static final int RUN_HTTP_RESPONSE_TIMEOUT = 30 * 1000;
  /**
   * Octal mode (owner read/write, everyone else read) set on the cloned publish config, so the
   * uploaded script gets these permissions.
   */
  private static final int TEST_PERMISSIONS = 0644;

  /**
   * Must be called on the event dispatch thread. It blocks behind a modal, cancellable progress
   * dialog and returns the collected messages. If the user cancels, it throws
   * ProcessCanceledException instead of returning partial results.
   */
  @NotNull
  public static List<PhpDebugValidationMessage> validate(@NotNull final Project project, @NotNull final String serverId,
                                                         @NotNull final String debuggerId, @NotNull final VirtualFile baseDir,
                                                         @NotNull final JComponent parentComponent) {
    ApplicationManager.getApplication().assertIsDispatchThread();
    // Writes unsaved editor content to disk before the deployment and file work starts in the
    // background.
    FileDocumentManager.getInstance().saveAllDocuments();
    // Filled only by the background runnable and read by the caller after the synchronous progress
    // call returns, so the caller sees a finished list.
    final List<PhpDebugValidationMessage> messages = new ArrayList<>();

    Runnable runnable = new Runnable() {
      public void run() {
        // A clone is changed here so that overwrite, stop-on-error and permission settings apply
        // only to this validation and leave the project's stored publish settings as they were.
        final PublishConfig publishConfig = PublishConfig.getInstance(project).clone();
        publishConfig.setOverwriteAll(false);
        publishConfig.setStopOnFirstError(true);
        publishConfig.setFilePermissions(TEST_PERMISSIONS);

        WebServerConfig server = WebServersConfigManager.getInstance().findServer(serverId);
        if (server == null) {
          PhpDebugValidationMessage message = new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.FAIL,
                                                                            PhpBundle.message(
                                                                              "remote.debug.validation.failed.to.find.deployment.settings"));
          messages.add(message);
          return;
        }
        DeploymentPathMapping deploymentPath = publishConfig
          .getNearestMappingForLocal(baseDir.getPath(), false, true, true, server)
          .getFirst();

        String webPath = publishConfig.mapToWebPath(baseDir.getPath(), server);
        // Every server needs a web path to build the script URL. Only servers that need a transfer
        // also need a deployment mapping with a valid web path, because the upload maps the script
        // through that mapping.
        if (webPath == null || server.needsTransfer() && (deploymentPath == null || !deploymentPath.isWebPathValid())) {
          PhpDebugValidationMessage message = new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.FAIL,
                                                                            PhpBundle.message(
                                                                              "remote.debug.validation.failed.to.map.deployment.folder"));
          messages.add(message);
          return;
        }

        // May prompt for credentials using the parent component. A refusal or failure is reported
        // as a failure to deploy the script, and nothing is uploaded.
        if (server.needsTransfer() && !PublishUtils.ensureAuthSpecified(server, parentComponent, false)) {
          PhpDebugValidationMessage message = new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.FAIL,
                                                                            PhpBundle.message(
                                                                              "remote.debug.validation.failed.to.deploy.validation.script"));
          messages.add(message);
          return;
        }

        // deploy validation script
        final Ref<WebServerConfig.RemotePath> script = new Ref<>();
        if (!uploadScript(publishConfig, server, baseDir, script, messages)) {
          // uploadScript has already added its failure messages, and cleanup is skipped here
          // because nothing was placed.
          return;
        }

        // get results from script
        String agentPath = DeploymentPathUtils.joinWebPath(webPath, SCRIPT_FILE);
        BufferedReader reader = null;
        if (LOG.isDebugEnabled()) {
          LOG.debug("Retrieving test results from: " + agentPath);
        }
        try {
          FileObject httpFile = PublishUtils.openUrl(agentPath, RUN_HTTP_RESPONSE_TIMEOUT);
          reader = new BufferedReader(new InputStreamReader(httpFile.getContent().getInputStream()));
          // Can throw PhpEnvironmentValidationException when the response cannot be read as the
          // expected configuration. That exception is caught below, before the generic handler.
          PhpEnvironmentConfiguration configuration = PhpEnvironmentConfiguration.parse(reader);

          String configurationFile = configuration.getConfigurationFile();
          // A missing configuration file counts as ERROR, not FAIL, and the debugger checks still
          // run.
          if (StringUtil.isNotEmpty(configurationFile)) {
            messages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.INFO,
                                                       PhpBundle.message("remote.debug.validation.configuration.files",
                                                                         configurationFile)));
          }
          else {
            messages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.ERROR,
                                                       PhpBundle.message("remote.debug.validation.no.configuration.files")));
          }

          List<PhpDebugConfiguration> debugger = configuration.getDebugConfigurations();
          // Exactly one debugger extension is required. Zero or several give an error, and only a
          // single extension goes on to check itself against the project's debug settings and the
          // chosen debugger id.
          if (debugger.isEmpty()) {
            messages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.ERROR,
                                                       PhpBundle.message("remote.debug.validation.no.debugger.extension")));
          }
          else if (debugger.size() > 1) {
            messages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.ERROR,
                                                       PhpBundle.message("remote.debug.validation.multi.debugger.extension")));
          }
          else {
            PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(project).getState();
            debugger.get(0).validate(messages, state, debuggerId);
          }
        }
        catch (FileSystemException e) {
          LOG.warn(e);
          String message = PhpBundle.message("remote.debug.validation.failed.to.execute.script", PublishUtils.getMessage(e, false));
          messages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.FAIL, message));
        }
        catch (PhpEnvironmentValidationException e) {
          LOG.warn(e);
          messages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.FAIL, e.getShortMessage()));
          messages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.FAIL,
                                                     PhpBundle.message("remote.debug.validation.script.result.check")));
        }
        catch (Exception e) {
          LOG.warn(e);
          String message = PhpBundle.message("remote.debug.validation.failed.to.execute.script", PublishUtils.getMessage(e, false));
          messages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.FAIL, message));
        }
        finally {
          // An error while closing is ignored, since the results have already been collected.
          if (reader != null) {
            try {
              reader.close();
            }
            catch (IOException e) {
            }
          }
        }

        // Runs after success or any caught failure of the request, so the script does not stay on
        // the server or in the base directory.
        cleanup(publishConfig, server, baseDir, script);
      }

      // Returns false after adding FAIL messages, or true once the script is in place. For
      // transfer servers it also records the remote path in script.
      private boolean uploadScript(@NotNull final PublishConfig publishConfig,
                                   @NotNull final WebServerConfig server,
                                   @NotNull final VirtualFile baseDir,
                                   @NotNull final Ref<WebServerConfig.RemotePath> script,
                                   @NotNull final List<PhpDebugValidationMessage> messages) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Deploying validation script");
        }
        if (server.needsTransfer()) {
          TransferScriptTask task =
            new TransferScriptTask(project, publishConfig, server,
                                   PhpBundle.message("remote.debug.validation.uploading.validation.script", server.getName()), true) {

              @Override
              protected TransferTask.ListBased.ResultWithErrors buildOperationsList(ExecutionContext context) throws FileSystemException {
                List<TransferOperation> operations = new ArrayList<>();

                DeploymentPathMapping launcherMapping = myPublishConfig.getNearestMappingForLocal(baseDir.getPath(), false, true, true, server).getFirst();
                LOG.assertTrue(launcherMapping != null && launcherMapping.isWebPathValid(), "no valid mapping for " + baseDir.getPath());
                // No file exists at this local path; it is built only so that the mapping turns it
                // into the matching deploy path beside the base directory's remote folder.
                String launcherFakeLocalPath = DeploymentPathUtils.join(baseDir.getPath(), SCRIPT_FILE);
                script.set(launcherMapping.mapToDeployPath(launcherFakeLocalPath, server));
                FileObject launcherFileTarget = context.findRemoteFile(launcherMapping.mapToDeployPath(launcherFakeLocalPath,
                                                                                                            server), true);
                if (LOG.isDebugEnabled()) {
                  LOG.debug("Launcher file path: " + launcherFileTarget.getName().getURI());
                }
                // The content comes from the bundled resource text rather than a local file.
                operations.add(new TransferOperation.CreateRemoteFile(getRemoteLauncherText(), launcherFileTarget));

                return new TransferTask.ListBased.ResultWithErrors(operations, new DeploymentPathUtils.ErrorsAndExclusions());
              }
            };
          // Blocks this background thread until the queued task finishes. Errors printed by the
          // task are then turned into FAIL messages.
          boolean result = task.execute();
          if (!result) {
            for (String error : task.getErrors()) {
              messages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.FAIL, error));
            }
          }
          return result;
        }
        else {
          try {
            execute(new ThrowableRunnable<IOException>() {
              public void run() throws IOException {
                // Reuses an existing file of the same name and overwrites its text.
                VirtualFile launcher = baseDir.findChild(SCRIPT_FILE);
                if (launcher == null) {
                  launcher = baseDir.createChildData(PhpRemoteDebugValidation.class, SCRIPT_FILE);
                }
                String fileContent = getRemoteLauncherText();
                VfsUtil.saveText(launcher, fileContent);
              }
            });
            return true;
          }
          catch (IOException e) {
            messages.add(new PhpDebugValidationMessage(PhpDebugValidationMessage.MessageType.FAIL, PublishUtils.getMessage(e, false)));
            LOG.warn(e);
            return false;
          }
        }
      }

      // Runnable cannot throw checked exceptions, so an IOException is stored in a Ref inside the
      // write action and rethrown on the calling thread afterwards.
      private void execute(final ThrowableRunnable<IOException> runnable) throws IOException {
        final Ref<IOException> error = new Ref<>();

        Runnable r = new Runnable() {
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
        // Write actions must run on the event dispatch thread. From the progress thread the work
        // is passed there with invokeAndWait, using the indicator's modality state so it can run
        // while the modal progress dialog is showing.
        if (ApplicationManager.getApplication().isDispatchThread()) {
          r.run();
        }
        else {
          ProgressIndicator pi = ProgressManager.getInstance().getProgressIndicator();
          ApplicationManager.getApplication().invokeAndWait(r, pi != null ? pi.getModalityState() : ModalityState.NON_MODAL);
        }

        if (!error.isNull()) {
          throw error.get();
        }
      }

      // Failures here are only logged and never added to the messages, so cleanup problems do not
      // change the validation result.
      private void cleanup(@NotNull final PublishConfig publishConfig,
                           @NotNull final WebServerConfig server,
                           @NotNull final VirtualFile baseDir,
                           @NotNull final Ref<WebServerConfig.RemotePath> script) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Cleaning up");
        }
        if (server.needsTransfer()) {
          TransferScriptTask task =
            new TransferScriptTask(project, publishConfig, server, PhpBundle.message("cleaning.up", server.getName()), false) {
              protected TransferTask.ListBased.ResultWithErrors buildOperationsList(ExecutionContext context) throws FileSystemException {
                List<TransferOperation.Delete> result = new ArrayList<>();

                // Uses the remote path stored during upload.
                FileObject file = context.findRemoteFile(script.get(), true);
                if (file.exists()) {
                  result.add(new TransferOperation.Delete(file, file.getType() == FileType.FOLDER, true));
                }
                return new TransferTask.ListBased.ResultWithErrors(result, new DeploymentPathUtils.ErrorsAndExclusions());
              }
            };
          task.execute();
        }
        else {
          try {
            execute(new ThrowableRunnable<IOException>() {
              public void run() throws IOException {
                VirtualFile launcher = baseDir.findChild(SCRIPT_FILE);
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
    // Runs the validation on a background thread while showing a cancellable modal progress. It
    // returns false when the user cancelled.
    boolean complete = ProgressManager.getInstance().runProcessWithProgressSynchronously(runnable, title, true, null, parentComponent);
    if (!complete) {
      throw new ProcessCanceledException();
    }
    return messages;
  }

  /**
   * Loads the bundled validator script text and rethrows a read failure as an unchecked exception.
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
   * Adapts a list-based transfer task so a background thread can run it synchronously: execute
   * queues it and waits, and run signals completion. Balloon notifications are suppressed, and
   * console error output is collected as error strings.
   */
  private static abstract class TransferScriptTask extends TransferTask.ListBased {
    private List<String> myErrors = new SmartList<>();
    /**
     * Held down by execute and released when run finishes, so execute can wait for the task's
     * completion.
     */
    private final Semaphore myDone = new Semaphore();
    /**
     * Volatile because it is written on the thread that runs the task and read on the thread
     * waiting in execute.
     */
    private volatile boolean myResult;

    public TransferScriptTask(@NotNull Project project,
                              @NotNull PublishConfig publishConfig,
                              @NotNull WebServerConfig server,
                              @NotNull String title,
                              boolean cancellable) {
      super(project, true, publishConfig, server, title, false, true, cancellable,
            ProjectDeploymentRevisionTracker.getInstance(project));
    }

    private List<String> getErrors() {
      return myErrors;
    }

    public void run(@NotNull ProgressIndicator pi) {
      try {
        myResult = doRun(pi);
      }
      finally {
        // Released in finally so that a waiting execute call does not block forever when doRun
        // throws. In that case myResult keeps its earlier value, which is false for a new task.
        myDone.up();
      }
    }

    /**
     * Must be called off the event dispatch thread. The task is queued there with invokeLater, and
     * waiting on that thread would stop the queued runnable from ever running.
     */
    boolean execute() {
      myDone.down();

      ApplicationManager.getApplication().invokeLater(new Runnable() {
        public void run() {
          queue();
        }
      });

      myDone.waitFor();
      return myResult;
    }

    @Override
    protected boolean canChangeProgressText() {
      return false;
    }

    @Override
    protected boolean isTolerateSetPermissionsErrors() {
      // Returns true, so errors while setting the 0644 permissions are tolerated by the task.
      return true;
    }

    @Override
    protected void showBalloon(MessageType error, String detailedMessage, boolean showBackUpLink) {
    }

    @Override
    protected void print(String text, ConsoleViewContentType contentType) {
      // Only error output is kept for uploadScript to report as FAIL messages; all other output is
      // just logged.
      if (contentType == ConsoleViewContentType.ERROR_OUTPUT) {
        myErrors.add(text);
        LOG.warn(text);
      }
      else {
        LOG.info(text);
      }
    }
  }
}
