/*
 * Checks a PHP web server reached through a deployment target by uploading a small validation
 * script, with the generic flow inherited from PhpWebServerValidator.
 * validateWebServerConfiguration rejects a missing deployment, a missing or invalid web path
 * mapping, or missing credentials before anything is sent. uploadScript stores the remote script
 * path in the shared Ref and blocks until the upload task finishes, and cleanup later deletes that
 * same remote file in a task it does not wait for. When the deployment needs no transfer, upload
 * and cleanup fall back to the base class. The nested TransferScriptTask turns transfer console
 * output into error strings and lets a caller wait for an asynchronous task.
 */
package com.jetbrains.php.debug.validation;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.application.Application;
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
import com.jetbrains.plugins.webDeployment.config.Deployable;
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
  private static final Logger LOG = Logger.getInstance(PhpRemoteWebServerValidator.class);
  /**
   * May be null; each method that needs the deployment checks it first or returns a failure
   * message.
   */
  protected final Deployable myDeployable;
  /**
   * Private copy of the project publish settings, so the options set in the constructor affect
   * only validation transfers.
   */
  private final PublishConfig myPublishConfig;
  private final JComponent myParent;

  public PhpRemoteWebServerValidator(@NotNull final Project project,
                                     @Nullable Deployable server,
                                     @NotNull final JComponent parent) {
    super(project);
    myParent = parent;
    myDeployable = server;
    // The setters below act on this clone, not on the instance returned by getInstance: no
    // overwrite-all, stop on the first error, and uploaded files get octal mode 0644, so the owner
    // can read and write and everyone else can only read.
    myPublishConfig = PublishConfig.getInstance(project).clone();
    myPublishConfig.setOverwriteAll(false);
    myPublishConfig.setStopOnFirstError(true);
    myPublishConfig.setFilePermissions(0644);
  }

  @Override
  @Nullable
  protected String getMessage(Throwable throwable, boolean full) {
    return PublishUtils.getMessage(throwable, false);
  }

  @Override
  @Nullable
  protected String doTestConnection() {
    // If credentials are still missing after ensureAuthSpecified, no connection is tried.
    if (!AuthHelper.ensureAuthSpecified(myProject, myDeployable, myParent)) {
      return "Authentication data is not specified";
    }
    try {
      String title = WDBundle.message("test.connection", myDeployable.getAccessType().getTitle());
      PublishUtils.testConnection(myDeployable, myParent, title, false);
      // Null means the connection succeeded, and any FileSystemException becomes its message.
      return null;
    }
    catch (FileSystemException e) {
      return e.getMessage();
    }
  }

  @Override
  protected @NotNull PhpInfoValidationMessage getMessageForNotAFileException(@NotNull String path,
                                                                             @NotNull String webPath,
                                                                             @Nullable String originalException) {
    // Adds a trailing slash so the sample request reads correctly: "/app" becomes
    // "/app/file_name", and "/app/" is left as it is.
    final String presentableWebPath = StringUtil.endsWith(webPath, "/") ? webPath : webPath + "/";
    // Bolds the deployment name in the HTML text, or says "remote" when there is no deployment.
    final String deploymentServerName = myDeployable == null ? "remote" : "<b>" + myDeployable.getName() + "</b>";

    final String description =
      "Validation script will be created in <b>'" + path + "'</b> directory and deployed to the " +
      deploymentServerName + " server." +
      "<br>Files in the remote directory should be accessible by <b>'" + presentableWebPath + "file_name'</b> request." +
      "<br>Follow this <a href=\"https://wiki.example/display/PhpStorm/Deploying+PHP+applications+with+PhpStorm#" +
      "DeployingPHPapplicationswithPhpStorm-1.3.Configuremappings\">link</a> for more information about path mappings.";

    final PhpInfoValidationMessage message =
      PhpInfoValidationMessage.failed(PhpBundle.message("php.web.server.validation.script.result.path.mapping.check", path),
                                      description +
                                      (StringUtil.isEmpty(originalException) ? "" : "<br><br>Caused by: \"" + originalException + "\""));

    return message;
  }

  @Override
  @Nullable
  protected String validateWebServerConfiguration(@NotNull VirtualFile baseDir, @NotNull JComponent parentComponent) {
    if (myDeployable == null) {
      return PhpBundle.message("php.web.server.validation.failed.to.find.deployment.settings");
    }

    // Uses the first element of the nearest mapping for the base directory, which is null when
    // nothing maps it.
    final DeploymentPathMapping deploymentPath =
      myPublishConfig.getNearestMappingForLocal(baseDir.getPath(), false, true, true, myDeployable).getFirst();
    // A mapping and a valid web path are required only for deployments that copy files; others
    // pass this check.
    if (myDeployable.needsTransfer() && (deploymentPath == null || !deploymentPath.isWebPathValid())) {
      return PhpBundle.message("php.web.server.validation.failed.to.map.deployment.folder");
    }

    if (myDeployable.needsTransfer() && !AuthHelper.ensureAuthSpecified(myProject, myDeployable, parentComponent)) {
      return PhpBundle.message("php.web.server.validation.failed.to.deploy.validation.script");
    }

    // Null means the configuration allows validation to go on.
    return null;
  }

  @Override
  protected String getWebPathToValidationDir(@NotNull VirtualFile baseDir) {
    // Turns the local base directory into the URL path at which the server serves it, via the
    // deployment's mappings.
    return myPublishConfig.mapToWebPath(baseDir.getPath(), myDeployable);
  }

  @Override
  protected boolean uploadScript(@NotNull VirtualFile baseDir,
                                 @NotNull final Ref<WebServerConfig.RemotePath> script,
                                 @NotNull List<PhpInfoValidationMessage> messages) {
    // Only deployments that copy files use a transfer task here; the rest use the base class
    // upload.
    if (myDeployable != null && myDeployable.needsTransfer()) {
      final TransferScriptTask
        task = new TransferScriptTask(
          myProject,
          myPublishConfig,
          myDeployable,
          PhpBundle.message("php.web.server.validation.uploading.validation.script", myDeployable.getName()),
          true
        ) {
        // Builds one operation: it creates the launcher file remotely. No local file is needed,
        // because the text comes from getLauncherText.
        @Override
        protected ResultWithErrors buildOperationsList(ExecutionContext context) throws FileSystemException {
          final List<TransferOperation> operations = new ArrayList<>();
          final DeploymentPathMapping launcherMapping =
            myPublishConfig.getNearestMappingForLocal(baseDir.getPath(), false, true, true,
                                                      PhpRemoteWebServerValidator.this.myDeployable).getFirst();
          // validateWebServerConfiguration has already made sure a valid mapping exists, so a null
          // here breaks that earlier check.
          LOG.assertTrue(launcherMapping != null && launcherMapping.isWebPathValid(), "no valid mapping for " + baseDir.getPath());

          final String launcherFakeLocalPath = DeploymentPathUtils.join(baseDir.getPath(), "_intellij_phpdebug_validator.php");
          // Sets the Ref before the transfer starts, so cleanup can find the remote file even
          // after a failed upload.
          script.set(launcherMapping.mapToDeployPath(launcherFakeLocalPath, PhpRemoteWebServerValidator.this.myDeployable));
          final FileObject launcherFileTarget =
            context.findRemoteFile(launcherMapping.mapToDeployPath(launcherFakeLocalPath, PhpRemoteWebServerValidator.this.myDeployable),
                                   true);
          if (LOG.isDebugEnabled()) {
            LOG.debug("Launcher file path: " + launcherFileTarget.getName().getURI());
          }
          final TransferOperation.CreateRemoteFile op =
            new TransferOperation.CreateRemoteFile(PhpWebServerValidator.getLauncherText(), launcherFileTarget);
          operations.add(op);

          return new ResultWithErrors(operations, new DeploymentPathUtils.ErrorsAndExclusions());
        }
      };

      // Blocks until the task has run; see TransferScriptTask.execute.
      boolean execute = task.execute();
      if (!execute) {
        // Errors printed by the task become failed validation messages for the caller.
        for (String error : task.getErrors()) {
          messages.add(PhpInfoValidationMessage.failed(error, null));
        }
      }
      return execute;
    }
    return super.uploadScript(baseDir, script, messages);
  }

  @Override
  protected void cleanup(@NotNull final VirtualFile baseDir, @NotNull final Ref<WebServerConfig.RemotePath> script) {
    if (myDeployable != null && myDeployable.needsTransfer()) {
      final Application application = ApplicationManager.getApplication();
      // Deferred to the event thread and queued without waiting, so cleanup returns before the
      // remote file is gone.
      application.invokeLater(() -> {
        final TransferScriptTask task = new TransferScriptTask(myProject, myPublishConfig, myDeployable, PhpBundle.message("cleaning.up",
                                                                                                                          myDeployable.getName()),
                                                               true) {
          @Override
          protected ResultWithErrors buildOperationsList(ExecutionContext context) throws FileSystemException {
            final List<TransferOperation> result = new ArrayList<>();
            final FileObject file = context.findRemoteFile(script.get(), true);
            // Deletes only what exists, and passes whether the path is a folder so the delete
            // operation can handle it.
            if (file.exists()) {
              result.add(new TransferOperation.Delete(file, file.getType() == FileType.FOLDER, true));
            }
            return new ResultWithErrors(result, new DeploymentPathUtils.ErrorsAndExclusions());
          }
        };
        task.queue();
      });
    }
    else {
      super.cleanup(baseDir, script);
    }
  }

  /**
   * Transfer task whose result and ERROR_OUTPUT lines can be read after it ends; execute turns the
   * asynchronous run into a blocking call.
   */
  private static abstract class TransferScriptTask extends TransferTask.ListBased {
    private final List<String> myErrors = new SmartList<>();
    /**
     * Taken in execute and released in run's finally block, so waiters wake even when doRun
     * throws.
     */
    private final Semaphore myDone = new Semaphore();
    /**
     * Volatile because run writes it on the task's thread and execute reads it on the calling
     * thread.
     */
    private volatile boolean myResult;


    public TransferScriptTask(@NotNull Project project,
                              @NotNull PublishConfig publishConfig,
                              @NotNull Deployable deployable,
                              @NotNull String title,
                              boolean cancellable) {
      super(project,
            ConnectionOwnerFactory.createConnectionOwner(project),
            true,
            publishConfig,
            deployable,
            title,
            false,
            true,
            cancellable,
            ProjectDeploymentRevisionTracker.getInstance(project),
            DeploymentMode.CUSTOM);
    }

    private List<String> getErrors() {
      return myErrors;
    }

    @Override
    public void run(final @NotNull ProgressIndicator pi) {
      try {
        myResult = doRun(pi);
      }
      finally {
        myDone.up();
      }
    }

    /**
     * With no indicator the task runs through ProgressManager.run; with one it runs asynchronously
     * under that indicator.
     */
    public final void queue(@Nullable final ProgressIndicator pi) {
      if (pi == null) {
        ProgressManager.getInstance().run(this);
      }
      else {
        ProgressManager.getInstance().runProcessWithProgressAsynchronously(this, pi);
      }
    }

    /**
     * The caller waits on the semaphore while the event thread queues the task, so this must not
     * be called on the event thread, since the queued runnable would never get to run. Returns
     * doRun's result, or false if run never set it.
     */
    public boolean execute() {
      final ProgressIndicator pi = getProgressIndicator();
      myDone.down();
      final Application application = ApplicationManager.getApplication();
      application.invokeLater(
        () -> queue(pi));
      myDone.waitFor();
      return myResult;
    }

    @Nullable
    public ProgressIndicator getProgressIndicator() {
      // Reuses the caller's progress only while it is running, wrapped so the task reports into
      // it; otherwise returns null and queue uses ProgressManager.run.
      if (ProgressManager.getInstance().hasProgressIndicator() && ProgressManager.getInstance().getProgressIndicator().isRunning()) {
        return ProgressWrapper.wrap(ProgressManager.getInstance().getProgressIndicator());
      }
      return null;
    }

    @Override
    protected void showBalloon(MessageType errorType, String message, boolean link) {
    }

    @Override
    protected boolean canChangeProgressText() {
      return false;
    }

    @Override
    protected boolean isTolerateSetPermissionsErrors() {
      // A failure to set the 0644 permissions does not fail the upload.
      return true;
    }

    @Override
    protected void print(String s, ConsoleViewContentType contentType) {
      // Only ERROR_OUTPUT lines are kept as errors; other output is only logged at info level.
      if (contentType == ConsoleViewContentType.ERROR_OUTPUT) {
        myErrors.add(s);
        LOG.warn(s);
      }
      else {
        LOG.info(s);
      }
    }
  }
}
