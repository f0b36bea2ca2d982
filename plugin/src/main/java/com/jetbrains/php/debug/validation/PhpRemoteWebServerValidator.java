/*
 * Validates a PHP web server whose files sit on a deployment server, by using web deployment
 * transfers to upload and later delete the validation script. When there is no server, or the
 * server does not need a transfer, uploadScript and cleanup fall back to the base validator's
 * behaviour. validateWebServerConfiguration checks the server, its path mapping and its
 * credentials before any upload happens. uploadScript stores the remote script path in a shared
 * Ref, and cleanup later reads that Ref to delete the same file. Transfers run through
 * TransferScriptTask, which collects error output as strings and can block the calling thread
 * until the transfer finishes.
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
import com.jetbrains.plugins.webDeployment.PublishUtils;
import com.jetbrains.plugins.webDeployment.TransferOperation;
import com.jetbrains.plugins.webDeployment.TransferTask;
import com.jetbrains.plugins.webDeployment.WDBundle;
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
  private static final Logger LOG = Logger.getInstance(PhpRemoteWebServerValidator.class.getName());
  protected final WebServerConfig myDeploymentServer;
  private final PublishConfig myPublishConfig;
  private final JComponent myParent;

  public PhpRemoteWebServerValidator(@NotNull Project project, @Nullable WebServerConfig server, @NotNull JComponent parent) {
    super(project);
    myParent = parent;
    myDeploymentServer = server;
    // The settings below are changed on the object returned by clone() rather than on the instance
    // from getInstance. The task tolerates nothing: it skips existing files, stops at the first
    // error, and uses the octal literal 0644 for uploaded files.
    myPublishConfig = PublishConfig.getInstance(project).clone();
    myPublishConfig.setOverwriteAll(false);
    myPublishConfig.setStopOnFirstError(true);
    myPublishConfig.setFilePermissions(0644);
  }

  @Override
  @Nullable
  protected String getMessage(Throwable throwable, boolean full) {
    // Always requests the short message from PublishUtils, whatever value is passed in full.
    return PublishUtils.getMessage(throwable, false);
  }

  @Override
  @Nullable
  protected String doTestConnection() {
    // Returns a readable reason instead of throwing, and null means the connection test passed.
    if (!AuthHelper.ensureAuthSpecified(myProject, myDeploymentServer, myParent)) {
      return "Authentication data is not specified";
    }
    try {
      final String title = WDBundle.message("test.connection", myDeploymentServer.getFileTransferConfig().getAccessType().getTitle());
      PublishUtils.testConnection(myDeploymentServer, myParent, title, false);
      return null;
    }
    catch (FileSystemException e) {
      return e.getMessage();
    }
  }

  @Override
  @NotNull
  protected PhpInfoValidationMessage getMessageForNotAFileException(@NotNull String path,
                                                                    @NotNull String webPath,
                                                                    @Nullable String originalException) {
    // Adds a trailing slash only when one is missing, so "/app" and "/app/" both produce
    // "/app/file_name" in the hint.
    final String presentableWebPath = StringUtil.endsWith(webPath, "/") ? webPath : webPath + "/";
    final String deploymentServerName = myDeploymentServer == null ? "remote" : "<b>" + myDeploymentServer.getName() + "</b>";

    final String description = "Validation script will be created in <b>'" + path + "'</b> directory and deployed to the " +
                               deploymentServerName + " server.<br>" +
                               "Files in the remote directory should be accessible by <b>'" + presentableWebPath + "file_name'</b> request.<br>" +
                               "Follow this " +
                               "<a href=\"https://docs.example/display/PhpStorm/Deploying+PHP+applications+with+PhpStorm#DeployingPHPapplicationswithPhpStorm-1.3.Configuremappings\">link</a>" +
                               " for more information about path mappings.";
    final String message = PhpBundle.message("php.web.server.validation.script.result.path.mapping.check", path);
    // The cause is appended only when it is non-empty, after two line breaks and in quotes.
    return new PhpInfoValidationMessage(PhpInfoValidationMessage.MessageType.FAIL, message,
                                        description + (StringUtil.isEmpty(originalException) ? "" : "<br><br>Caused by: \"" + originalException + "\""));
  }

  @Override
  @Nullable
  protected String validateWebServerConfiguration(@NotNull VirtualFile baseDir, @NotNull JComponent parentComponent) {
    // The checks run in order and the first failure wins. A missing server fails at once, then a
    // missing or invalid mapping, then missing credentials, and the last two only apply when the
    // server needs a transfer.
    if (myDeploymentServer == null) {
      return PhpBundle.message("php.web.server.validation.failed.to.find.deployment.settings");
    }
    final DeploymentPathMapping deploymentPath = myPublishConfig.getNearestMappingForLocal(baseDir.getPath(), false, true, true, myDeploymentServer).getFirst();
    if (myDeploymentServer.needsTransfer() && (deploymentPath == null || !deploymentPath.isWebPathValid())) {
      return PhpBundle.message("php.web.server.validation.failed.to.map.deployment.folder");
    }
    if (myDeploymentServer.needsTransfer() && !AuthHelper.ensureAuthSpecified(null, myDeploymentServer, parentComponent)) {
      return PhpBundle.message("php.web.server.validation.failed.to.deploy.validation.script");
    }
    return null;
  }

  @Override
  protected String getWebPathToValidationDir(@NotNull VirtualFile baseDir) {
    // Maps the local base directory to the URL path under which the validation script will be
    // requested.
    return myPublishConfig.mapToWebPath(baseDir.getPath(), myDeploymentServer);
  }

  @Override
  protected boolean uploadScript(@NotNull final VirtualFile baseDir,
                                 @NotNull final Ref<WebServerConfig.RemotePath> script,
                                 @NotNull List<PhpInfoValidationMessage> messages) {
    // Only servers that need a transfer take the remote path. Otherwise the base behaviour is
    // used, with the local copy served directly.
    if (myDeploymentServer != null && myDeploymentServer.needsTransfer()) {
      final TransferScriptTask task = new TransferScriptTask(myProject, myPublishConfig, myDeploymentServer,
                                                             PhpBundle.message("php.web.server.validation.uploading.validation.script",
                                                                                          myDeploymentServer.getName()),
                                                             true) {
        protected ResultWithErrors buildOperationsList(ExecutionContext context)
          throws FileSystemException {
          List<TransferOperation> operations = new ArrayList<TransferOperation>();
          final DeploymentPathMapping launcherMapping =
            myPublishConfig.getNearestMappingForLocal(baseDir.getPath(), false, true, true, PhpRemoteWebServerValidator.this.myDeploymentServer).getFirst();
          // validateWebServerConfiguration has already rejected an invalid mapping, so a failure
          // here means the mapping changed between the two calls.
          LOG.assertTrue(launcherMapping != null && launcherMapping.isWebPathValid(), "no valid mapping for " + baseDir.getPath());

          // The local path does not need to exist. It only gives the mapping a path to translate
          // into the deploy location under the mapped remote directory.
          final String launcherFakeLocalPath = DeploymentPathUtils.join(baseDir.getPath(), "_intellij_phpdebug_validator.php");
          // Stores the remote path before the transfer runs, so cleanup knows which file to delete
          // even if the upload later fails.
          script.set(launcherMapping.mapToDeployPath(launcherFakeLocalPath, PhpRemoteWebServerValidator.this.myDeploymentServer));
          final FileObject launcherFileTarget = context.findRemoteFile(
            launcherMapping.mapToDeployPath(launcherFakeLocalPath, PhpRemoteWebServerValidator.this.myDeploymentServer), true);
          if (LOG.isDebugEnabled()) {
            LOG.debug("Launcher file path: " + launcherFileTarget.getName().getURI());
          }
          operations.add(new TransferOperation.CreateRemoteFile(getLauncherText(), launcherFileTarget));

          return new ResultWithErrors(operations, new DeploymentPathUtils.ErrorsAndExclusions());
        }
      };
      // Blocks until the transfer finishes. Any ERROR_OUTPUT lines recorded by print are then
      // turned into FAIL messages for the caller.
      boolean execute = task.execute();
      if (!execute) {
        for (String error : task.getErrors()) {
          messages.add(new PhpInfoValidationMessage(PhpInfoValidationMessage.MessageType.FAIL, error));
        }
      }
      return execute;
    }
    else {
      return super.uploadScript(baseDir, script, messages);
    }
  }

  @Override
  protected void cleanup(@NotNull final VirtualFile baseDir, @NotNull final Ref<WebServerConfig.RemotePath> script) {
    if (myDeploymentServer != null && myDeploymentServer.needsTransfer()) {
      // Deletion is queued on the event thread and not awaited, so cleanup returns before the
      // remote file is removed.
      ApplicationManager.getApplication().invokeLater(new Runnable() {
        @Override
        public void run() {
          new TransferScriptTask(myProject, myPublishConfig, myDeploymentServer, PhpBundle
            .message("cleaning.up", myDeploymentServer.getName()), true) {
            protected ResultWithErrors buildOperationsList(ExecutionContext context)
              throws FileSystemException {
              final List<TransferOperation.Delete> result = new ArrayList<TransferOperation.Delete>();

              final FileObject file = context.findRemoteFile(script.get(), true);
              // Adds a Delete only when the file exists, so an upload that never created it leads
              // to an empty operation list. The second argument marks a folder target for
              // recursive removal.
              if (file.exists()) {
                result.add(new TransferOperation.Delete(file, file.getType() == FileType.FOLDER, true));
              }

              return new ResultWithErrors(result, new DeploymentPathUtils.ErrorsAndExclusions());
            }
          }.queue();
        }
      });
    }
    else {
      super.cleanup(baseDir, script);
    }
  }

  /**
   * Wraps a list-based transfer so callers can run it synchronously. The Semaphore pairs execute
   * with run, and myResult is volatile so the waiting thread sees the value written by the task
   * thread.
   */
  private static abstract class TransferScriptTask extends TransferTask.ListBased {
    private List<String> myErrors = new SmartList<String>();
    private final Semaphore myDone = new Semaphore();
    private volatile boolean myResult;

    public TransferScriptTask(@NotNull Project project,
                              @NotNull PublishConfig publishConfig,
                              @NotNull WebServerConfig server,
                              @NotNull String title,
                              boolean cancellable) {
      // Creates a fresh connection owner for each task and uses the CUSTOM deployment mode.
      super(project, ConnectionOwnerFactory.createConnectionOwner(project), true, publishConfig, server, title,
            false, true, cancellable, ProjectDeploymentRevisionTracker.getInstance(project), DeploymentMode.CUSTOM);
    }

    /**
     * Left empty so the transfers show no balloons, since failures reach the user through
     * getErrors instead.
     */
    protected void showBalloon(MessageType type, String message, boolean status) {
      // nothing
    }

    private List<String> getErrors() {
      return myErrors;
    }

    /**
     * Releases the semaphore in finally, so execute stops waiting even when doRun throws. In that
     * case myResult keeps its previous value, which is false for a new task.
     */
    public void run(@NotNull ProgressIndicator pi) {
      try {
        myResult = doRun(pi);
      }
      finally {
        myDone.up();
      }
    }

    /**
     * With no running indicator the task goes through ProgressManager.run. Otherwise it runs
     * asynchronously under the caller's wrapped indicator, so progress and cancellation follow the
     * caller.
     */
    public final void queue(@Nullable ProgressIndicator pi) {
      if (pi == null) {
        ProgressManager.getInstance().run(this);
      }
      else {
        ProgressManager.getInstance().runProcessWithProgressAsynchronously(this, pi);
      }
    }

    /**
     * down() must happen before the task is queued, otherwise waitFor could return before run()
     * even starts. If this is called on the event thread, it waits for a queue() call that can
     * only run on that same thread.
     */
    public boolean execute() {
      final ProgressIndicator pi = getProgressIndicator();
      myDone.down();
      // queue the task on the EDT and block until run() releases the semaphore
      ApplicationManager.getApplication().invokeLater(new Runnable() {
        @Override
        public void run() {
          queue(pi);
        }
      });
      myDone.waitFor();
      return myResult;
    }

    @Nullable
    public ProgressIndicator getProgressIndicator() {
      // Returns a wrapper only when the current thread has an indicator and that indicator is
      // running. Otherwise it returns null, which makes queue use the plain ProgressManager.run
      // path.
      return ProgressManager.getInstance().hasProgressIndicator() &&
             ProgressManager.getInstance().getProgressIndicator().isRunning()
             ? ProgressWrapper.wrap(ProgressManager.getInstance().getProgressIndicator())
             : null;
    }

    protected boolean canChangeProgressText() {
      return false;
    }

    protected boolean isTolerateSetPermissionsErrors() {
      return true;
    }

    @Override
    protected void print(String text, ConsoleViewContentType contentType) {
      // Only error output is kept for the caller. All other text just goes to the log at info
      // level.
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
