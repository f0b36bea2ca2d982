/*
 * Checks a PHP web server that is reached through a deployment server configuration. When that
 * server needs file transfer, the validation script is uploaded to the remote path mapped from the
 * base directory and deleted again afterwards; otherwise the parent class's upload and cleanup
 * run. validateWebServerConfiguration is expected to pass before uploadScript runs, since the
 * upload asserts that the same mapping exists. uploadScript stores the remote script path in the
 * shared Ref that cleanup later reads. Both transfers go through TransferScriptTask: upload blocks
 * the caller until the task finishes and turns its error output into FAIL messages, while cleanup
 * queues the delete without waiting.
 */
package com.jetbrains.php.debug.validation;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.util.ProgressWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.SmartList;
import com.intellij.util.concurrency.Semaphore;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpInfoValidationMessage;
import com.jetbrains.plugins.webDeployment.ConnectionOwnerFactory;
import com.jetbrains.plugins.webDeployment.DeploymentMode;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.ExecutionContext;
import com.jetbrains.plugins.webDeployment.ProjectDeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.TransferOperation;
import com.jetbrains.plugins.webDeployment.TransferTask;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.ui.auth.AuthHelper;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRemoteWebServerValidator extends PhpWebServerValidator {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.debug.validation.PhpRemoteWebServerValidator");

  /**
   * Null when no deployment server is configured: validateWebServerConfiguration reports it, and
   * uploadScript and cleanup then fall back to the parent's behavior.
   */
  protected final WebServerConfig myDeploymentServer;
  private final PublishConfig myPublishConfig;

  public PhpRemoteWebServerValidator(@NotNull Project project, @Nullable WebServerConfig server) {
    super(project);
    myDeploymentServer = server;
    // Transfers use a clone of the project's publish settings with these overrides: existing files
    // are not all overwritten, the first error stops the transfer, and the uploaded script gets
    // octal 0644 permissions (owner read/write, everyone else read-only).
    myPublishConfig = PublishConfig.getInstance(project).clone();
    myPublishConfig.setOverwriteAll(false);
    myPublishConfig.setStopOnFirstError(true);
    myPublishConfig.setFilePermissions(0644);
  }

  @Nullable
  @Override
  protected PhpInfoValidationMessage getMessageForNotAFileException(@NotNull String path, @NotNull String webPath,
                                                                    @Nullable String originalException) {
    // A trailing slash is added so that the hint reads correctly, for example web path "/app"
    // becomes "/app/file_name".
    String presentableWebPath = StringUtil.endsWith(webPath, "/") ? webPath : webPath + "/";
    // Without a server the text falls back to the generic word "remote"; otherwise the server name
    // is bolded as HTML.
    String deploymentServerName = myDeploymentServer == null ? "remote" : "<b>" + myDeploymentServer.getName() + "</b>";
    // The description is HTML, and the original exception text is appended only when it is
    // non-empty.
    String description = "Validation script will be created in <b>'" + path + "'</b> directory and deployed to the " + deploymentServerName +
                         " server.<br>" +
                         "Files in the remote directory should be accessible by <b>'" + presentableWebPath + "file_name'</b> request.<br>" +
                         "Follow this " +
                         "<a href=\"https://docs.example/display/PhpStorm/Deploying+PHP+applications+" +
                         "with+PhpStorm#DeployingPHPapplicationswithPhpStorm-1.3.Configuremappings\">link</a>" +
                         " for more information about path mappings." +
                         (StringUtil.isEmpty(originalException) ? "" : ("<br><br>Caused by: \"" + originalException + "\""));
    String message = PhpBundle.message("php.web.server.validation.script.result.path.mapping.check", path);
    return new PhpInfoValidationMessage(PhpInfoValidationMessage.MessageType.FAIL, message, description);
  }

  @Override
  @Nullable
  protected String validateWebServerConfiguration(@NotNull VirtualFile baseDir, @NotNull JComponent parentComponent) {
    if (myDeploymentServer == null) {
      return PhpBundle.message("php.web.server.validation.failed.to.find.deployment.settings");
    }
    // The lookup returns a pair, and only its first element, the nearest mapping or null, is used
    // here.
    DeploymentPathMapping deploymentPath = myPublishConfig.getNearestMappingForLocal(
      baseDir.getPath(), false, true, true, myDeploymentServer
    ).getFirst();
    // Mapping and credential checks apply only to servers that need transfer; other servers pass
    // without a mapping.
    if (myDeploymentServer.needsTransfer() && (deploymentPath == null || !deploymentPath.isWebPathValid())) {
      return PhpBundle.message("php.web.server.validation.failed.to.map.deployment.folder");
    }
    // The auth helper may prompt relative to parentComponent, and a refusal is reported as a
    // failure to deploy the script.
    if (myDeploymentServer.needsTransfer() && !AuthHelper.ensureAuthSpecified(null, myDeploymentServer, parentComponent)) {
      return PhpBundle.message("php.web.server.validation.failed.to.deploy.validation.script");
    }
    // Null signals that the configuration is usable.
    return null;
  }

  @Override
  protected String getWebPathToValidationDir(@NotNull VirtualFile baseDir) {
    return myPublishConfig.mapToWebPath(baseDir.getPath(), myDeploymentServer);
  }

  @Override
  protected boolean uploadScript(@NotNull final VirtualFile baseDir,
                                 @NotNull final Ref<WebServerConfig.RemotePath> script,
                                 @NotNull List<PhpInfoValidationMessage> messages) {
    // The remote upload path is used only when a server exists and needs transfer, which matches
    // the condition used in cleanup.
    if (myDeploymentServer != null && myDeploymentServer.needsTransfer()) {
      final TransferScriptTask task =
        new TransferScriptTask(myProject, myPublishConfig, myDeploymentServer,
                               PhpBundle.message("php.web.server.validation.uploading.validation.script", myDeploymentServer.getName()),
                               true) {
          // Builds exactly one operation, which creates the launcher file remotely from
          // getLauncherText() instead of copying a file from disk.
          protected ResultWithErrors buildOperationsList(ExecutionContext context) throws FileSystemException {
            final List<TransferOperation> operations = new ArrayList<TransferOperation>();
            final DeploymentPathMapping launcherMapping =
              myPublishConfig.getNearestMappingForLocal(baseDir.getPath(), false, true, true, myDeploymentServer).getFirst();

            // This repeats the mapping lookup that validateWebServerConfiguration already checked,
            // so that validation must have passed before the upload runs.
            LOG.assertTrue(launcherMapping != null && launcherMapping.isWebPathValid(), "no valid mapping for " + baseDir.getPath());
            // No file is written at this local path; it only serves as the source for mapping to
            // the remote deploy path.
            final String launcherFakeLocalPath = DeploymentPathUtils.join(baseDir.getPath(), "_intellij_phpdebug_validator.php");
            // The remote path is published through the Ref so that cleanup deletes the same file.
            script.set(launcherMapping.mapToDeployPath(launcherFakeLocalPath, myDeploymentServer));
            final FileObject launcherFileTarget = context.findRemoteFile(launcherMapping.mapToDeployPath(launcherFakeLocalPath, myDeploymentServer), true);
            if (LOG.isDebugEnabled()) {
              LOG.debug("Launcher file path: " + launcherFileTarget.getName().getURI());
            }
            final TransferOperation.CreateRemoteFile op = new TransferOperation.CreateRemoteFile(getLauncherText(), launcherFileTarget);
            operations.add(op);
            return new ResultWithErrors(operations, new DeploymentPathUtils.ErrorsAndExclusions());
          }
        };
      // execute() blocks until the task's run() completes and returns doRun's result.
      final boolean execute = task.execute();
      if (!execute) {
        // The errors collected by print() from error output become FAIL messages for the caller.
        for (String error : task.getErrors()) {
          messages.add(new PhpInfoValidationMessage(PhpInfoValidationMessage.MessageType.FAIL, error));
        }
      }
      return execute;
    }
    return super.uploadScript(baseDir, script, messages);
  }

  @Override
  protected void cleanup(@NotNull final VirtualFile baseDir, @NotNull final Ref<WebServerConfig.RemotePath> script) {
    if (myDeploymentServer != null && myDeploymentServer.needsTransfer()) {
      // The deletion is posted to the event dispatch thread and queued without waiting, so cleanup
      // returns before the remote file is removed.
      ApplicationManager.getApplication().invokeLater(new Runnable() {
        @Override
        public void run() {
          final TransferScriptTask task =
            new TransferScriptTask(myProject, myPublishConfig, myDeploymentServer,
                                   PhpBundle.message("cleaning.up", myDeploymentServer.getName()),
                                   true) {
              protected ResultWithErrors buildOperationsList(ExecutionContext context) throws FileSystemException {
                final List<TransferOperation.Delete> result = new ArrayList<TransferOperation.Delete>();
                // Reads the path stored by uploadScript; the delete is added only if the file
                // exists, so a failed upload leaves an empty operation list.
                final FileObject file = context.findRemoteFile(script.get(), true);
                if (file.exists()) {
                  result.add(new TransferOperation.Delete(file, FileType.FOLDER == file.getType(), true));
                }
                return new ResultWithErrors(result, new DeploymentPathUtils.ErrorsAndExclusions());
              }
            };
          task.queue();
        }
      });
    }
    else {
      super.cleanup(baseDir, script);
    }
  }

  /**
   * Transfer task that records its result and error lines so that a caller can run it
   * synchronously through execute() or fire it off with queue().
   */
  private abstract static class TransferScriptTask extends TransferTask.ListBased {
    final private List<String> myErrors = new SmartList<String>();
    /**
     * Lowered in execute() and raised in run()'s finally block, so waitFor() returns even when
     * doRun throws.
     */
    final private Semaphore myDone = new Semaphore();
    /**
     * Volatile because it is written on the task's thread and read by the thread waiting in
     * execute().
     */
    private volatile boolean myResult;

    public TransferScriptTask(@NotNull Project project,
                              @NotNull PublishConfig publishConfig,
                              @NotNull WebServerConfig server, @NotNull String title, boolean cancellable) {
      super(project, ConnectionOwnerFactory.createConnectionOwner(project), true, publishConfig, server, title, false, true,
            cancellable, ProjectDeploymentRevisionTracker.getInstance(project), DeploymentMode.CUSTOM);
    }

    private List<String> getErrors() {
      return myErrors;
    }

    public void run(@NotNull final ProgressIndicator pi) {
      try {
        myResult = doRun(pi);
      }
      finally {
        myDone.up();
      }
    }

    /**
     * With no indicator, ProgressManager runs the task itself; otherwise it runs asynchronously
     * under the given indicator.
     */
    public final void queue(@Nullable final ProgressIndicator pi) {
      if (pi == null) {
        ProgressManager.getInstance().run(this);
      }
      else {
        ProgressManager.getInstance().runProcessWithProgressAsynchronously(this, pi);
      }
    }

    public boolean execute() {
      final ProgressIndicator pi = getProgressIndicator();
      // the task is queued on the EDT; wait here until run() has finished
      myDone.down();
      ApplicationManager.getApplication().invokeLater(
        new Runnable() {
          public void run() {
            queue(pi);
          }
        });
      myDone.waitFor();
      return myResult;
    }

    /**
     * Returns null unless the caller already has a running indicator, and that null makes queue
     * use ProgressManager.run.
     */
    @Nullable
    public ProgressIndicator getProgressIndicator() {
      if (ProgressManager.getInstance().hasProgressIndicator() && ProgressManager.getInstance().getProgressIndicator().isRunning()) {
        return ProgressWrapper.wrap(ProgressManager.getInstance().getProgressIndicator());
      }
      return null;
    }

    protected boolean canChangeProgressText() {
      return false;
    }

    /**
     * Errors from setting permissions, such as the 0644 configured in the constructor, are
     * tolerated.
     */
    protected boolean isTolerateSetPermissionsErrors() {
      return true;
    }

    @Override
    protected void print(final String text, final ConsoleViewContentType contentType) {
      // Only error output is collected for the user-facing messages; every line is also logged,
      // errors at warn level.
      if (contentType == ConsoleViewContentType.ERROR_OUTPUT) {
        myErrors.add(text);
        LOG.warn(text);
      }
      else {
        LOG.info(text);
      }
    }

    /**
     * Balloons are suppressed, and results reach the user through validation messages instead.
     */
    protected void showBalloon(final MessageType type, final String text, final boolean isSummary) {

    }
  }
}
