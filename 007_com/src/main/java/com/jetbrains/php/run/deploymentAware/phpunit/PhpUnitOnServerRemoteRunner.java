/*
 * Runs PHPUnit tests on a remote web server through deployment. It picks the deployment mapping
 * nearest the tests directory, uploads tests, the config file and a generated launcher script, and
 * rewrites query parameters so that local paths become paths relative to the deployed location.
 * Afterwards it deletes what it recorded. chooseLauncherDirectory must run before uploadFiles
 * because it sets myMapping, and uploadFiles must run before cleanup because it fills
 * myFilesToCleanUp. Both transfers go through PhpTransferScriptTask, which queues the work with
 * invokeLater and blocks the caller until the task's run finishes, sending progress and errors to
 * the test process console.
 */
package com.jetbrains.php.run.deploymentAware.phpunit;

import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.concurrency.Semaphore;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.plugins.webDeployment.ConnectionOwnerFactory;
import com.jetbrains.plugins.webDeployment.DeploymentMode;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.ExecutionContext;
import com.jetbrains.plugins.webDeployment.ProjectDeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.TransferOperation;
import com.jetbrains.plugins.webDeployment.TransferTask;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.actions.PublishActionUtil;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitOnServerRemoteRunner extends PhpUnitOnServerRunner {
  private static final Logger LOG = Logger.getInstance(PhpUnitOnServerRemoteRunner.class.getName());

  /**
   * Mapping chosen for the tests directory; it fixes where the launcher is placed and the base
   * against which parameter paths are made relative.
   */
  private DeploymentPathMapping myMapping;
  /**
   * Remote paths recorded during upload for deletion afterwards; null until uploadFiles has run,
   * and cleanup iterates it.
   */
  private Collection<WebServerConfig.RemotePath> myFilesToCleanUp;

  public PhpUnitOnServerRemoteRunner(@NotNull PhpUnitRemoteConfigurationSettings parameters, @NotNull WebServerConfig server) {
    super(parameters, server);
  }

  @Override
  protected String chooseLauncherDirectory(@NotNull PublishConfig publishConfig, @NotNull VirtualFile testsDir) {
    // The nearest mapping for the tests directory is the first element of the returned pair.
    myMapping = publishConfig.getNearestMappingForLocal(testsDir.getPath(), false, true, true, myServer).getFirst();
    // Requires a mapping with a valid web path, since the launcher must be reachable on the
    // server; the returned local root is where the launcher is considered to live.
    LOG.assertTrue(myMapping != null && myMapping.isWebPathValid(), "no valid mapping for " +
                                                                    testsDir.getPath());
    return myMapping.getLocalPath();
  }

  @Override
  protected boolean uploadFiles(@NotNull final Project project, @NotNull final PublishConfig publishConfig,
                                @NotNull final ProcessHandler runTestsProcessHandler, @NotNull final Map<String, String> queryParameters,
                                @NotNull final VirtualFile testsRoot, @Nullable final VirtualFile configFile) {
    // A fresh list per upload, so paths from an earlier run are not deleted again.
    myFilesToCleanUp = new ArrayList<>();
    return new PhpTransferScriptTask(project, publishConfig, myServer,
                                     runTestsProcessHandler, PhpBundle.message("uploading.tests.to.server", myServer.getName()),
                                     mySettings.isShowTransferLogs(), true) {
      @Override
      protected ResultWithErrors buildOperationsList(final ExecutionContext context) throws FileSystemException {
        final Collection<VirtualFile> roots = new VfsUtilCore.DistinctVFilesRootsCollection();
        // Tests are uploaded only when the setting asks for it; the config file, when given, is
        // always added as its own root.
        if (mySettings.isUploadTestFilesBeforeRun()) {
          roots.add(testsRoot);
        }
        if (configFile != null) {
          roots.add(configFile);
        }
        // Copied into a mutable list so that the launcher creation can be appended after the
        // scanned uploads.
        final List<TransferOperation> operations = new ArrayList<>(PublishActionUtil.scanFiles(context, roots)
                                                                     .operations);
        // Deletion is recorded only under the delete-after-run setting; each path is mapped
        // through its own nearest mapping, which may differ from myMapping.
        if (mySettings.isDeleteTestFilesAfterRun()) {
          if (configFile != null && !StringUtil.isEmpty(configFile.getPath())) {
            myFilesToCleanUp.add(publishConfig.getNearestMappingForLocal(configFile.getPath(), false, true, false, myServer)
                                   .getFirst()
                                   .mapToDeployPath(configFile.getPath(), myServer));
          }
          myFilesToCleanUp.add(publishConfig.getNearestMappingForLocal(mySettings.getPath(), false, true, false, myServer)
                                 .getFirst()
                                 .mapToDeployPath(mySettings.getPath(),
                                                  myServer));
        }

        // This local path does not need to exist; it only yields the launcher's remote location
        // when mapped through the same mapping as the tests root.
        final String launcherFakeLocalPath = DeploymentPathUtils.join(myMapping.getLocalPath(), "_intellij_phpunit_launcher.php");
        final WebServerConfig.RemotePath launcherOnServer = myMapping.mapToDeployPath(launcherFakeLocalPath, myServer);
        // The launcher is always scheduled for deletion, whatever the delete-after-run setting
        // says.
        myFilesToCleanUp.add(launcherOnServer);

        final FileObject launcherFileTarget = context.findRemoteFile(launcherOnServer, true);
        if (LOG.isDebugEnabled()) {
          LOG.debug("Launcher file path: " + launcherFileTarget.getName().getURI());
        }
        // "file" is always rewritten to a server-relative path, and "config" only when a config
        // file is passed.
        final List<String> parametersToUpdate = ContainerUtil.newArrayList("file");
        if (configFile != null) {
          parametersToUpdate.add("config");
        }
        //replace local paths in parameters - they'll be relative to the deployed location on remote server
        updateParameters(publishConfig, myServer, myMapping, queryParameters, parametersToUpdate);

        // The launcher text is written as a new remote file, placed after all scanned file
        // operations.
        final TransferOperation.CreateRemoteFile op = new TransferOperation.CreateRemoteFile(PhpUnitOnServerRunner.getLauncherText(), launcherFileTarget);
        operations.add(op);

        return new ResultWithErrors(operations, new DeploymentPathUtils.ErrorsAndExclusions());
      }
    }.execute();
  }

  /**
   * Rewrites the named parameters in place. Example: the deploy root is /var/www/app, "dir" maps
   * to /var/www/app/tests and "file" maps to /var/www/app/tests/FooTest.php. Then "dir" becomes
   * "tests" and "file" becomes "FooTest.php", because later paths are taken relative to the
   * working directory.
   */
  private static void updateParameters(@NotNull PublishConfig publishConfig, @NotNull WebServerConfig server,
                                       @NotNull DeploymentPathMapping mapping, @NotNull Map<String, String> queryParameters,
                                       @NotNull List<String> parameterName) {
    String deployPath = FileUtil.toSystemIndependentName(mapping.getFullDeployPath(server).path);
    final String workingDir = queryParameters.get("dir");
    if (StringUtil.isNotEmpty(workingDir)) {
      final String workingDirOnServer = FileUtil.toSystemIndependentName(mapping.mapToDeployPath(workingDir, server).path);
      final String workingDirRelativePath = FileUtil.getRelativePath(deployPath, workingDirOnServer, '/');
      // An empty relative path means the working directory is the deploy root itself, so "dir" is
      // dropped rather than sent empty.
      if (StringUtil.isEmpty(workingDirRelativePath)) {
        // same as deployment root folder
        queryParameters.remove("dir");
      } else {
        queryParameters.put("dir", workingDirRelativePath);
      }
      deployPath = workingDirOnServer; //next paths should probably be relative to working directory
    }
    for (String name : parameterName) {
      final String localPath = queryParameters.get(name);
      if (StringUtil.isNotEmpty(localPath)) {
        final DeploymentPathMapping configFileMapping = publishConfig.getNearestMappingForLocal(localPath, false, true, false, server)
          .getFirst();
        LOG.assertTrue(configFileMapping != null, "no valid mapping for " + localPath);
        // The path is mapped through the mapping found for it, which may differ from the launcher's.
        final String pathOnServer = FileUtil.toSystemIndependentName(configFileMapping.mapToDeployPath(localPath, server).path);
        // Paths outside the base come out with "../" segments, since getRelativePath walks up from
        // deployPath.
        queryParameters.put(name, FileUtil.getRelativePath(deployPath, pathOnServer, '/'));
      }
    }
  }

  @Override
  protected void cleanup(@NotNull Project project, @NotNull PublishConfig publishConfig, @NotNull ProcessHandler runTestsProcessHandler) {
    // The transfer task is built on the project, so nothing is deleted once the project is
    // disposed; the uploaded files stay on the server.
    if (project.isDisposed()) {
      LOG.warn("Can not remove phpunit runner script: project is already disposed");
      return;
    }
    // Built as not cancellable, unlike the upload task.
    new PhpTransferScriptTask(project, publishConfig, myServer, runTestsProcessHandler,
                              PhpBundle.message("cleaning.up", myServer.getName()), mySettings.isShowTransferLogs(), false) {
      @Override
      protected ResultWithErrors buildOperationsList(ExecutionContext context) throws FileSystemException {
        final List<TransferOperation.Delete> result = new ArrayList<>();
        // Only paths that exist remotely become Delete operations, and folders are flagged by
        // their remote FileType.
        for (WebServerConfig.RemotePath path : myFilesToCleanUp) {
          FileObject file = context.findRemoteFile(path, true);
          if (file.exists()) {
            result.add(new TransferOperation.Delete(file, file.getType() == FileType.FOLDER, true));
          }
        }
        return new ResultWithErrors(result, new DeploymentPathUtils.ErrorsAndExclusions());
      }
    }.execute();
  }

  /**
   * A list-based transfer that reports into the test run's process handler and can be driven
   * synchronously through execute.
   */
  private static abstract class PhpTransferScriptTask extends TransferTask.ListBased {
    /**
     * Taken in execute and released in run's finally block, so the waiting caller resumes even
     * when doRun throws.
     */
    private final Semaphore myDone = new Semaphore();
    private ProcessHandler myProcessHandler;
    private boolean myShowTransferLogs;
    /**
     * Written on the task's thread and read by execute's caller after waitFor, hence volatile.
     */
    private volatile boolean myResult;

    public PhpTransferScriptTask(@NotNull Project project,
                                 @NotNull PublishConfig publishConfig,
                                 @NotNull WebServerConfig server,
                                 @NotNull ProcessHandler processHandler,
                                 @NotNull String title,
                                 boolean showTransferLogs,
                                 boolean cancellable) {
      super(project, ConnectionOwnerFactory.createConnectionOwner(project), true, publishConfig, server,
            title, false, true, cancellable, ProjectDeploymentRevisionTracker.getInstance(project), DeploymentMode.CUSTOM);
      myProcessHandler = processHandler;
      myShowTransferLogs = showTransferLogs;
    }

    @Override
    protected boolean canChangeProgressText() {
      return false;
    }

    @Override
    protected boolean isTolerateSetPermissionsErrors() {
      // Failing to set permissions on uploaded files does not fail the transfer.
      return true;
    }

    @Override
    public void run(@NotNull ProgressIndicator pi) {
      // If the test process is about to terminate, the transfer is cancelled through its indicator
      // and a note is printed to the test console.
      final ProcessAdapter listener = new ProcessAdapter() {
        @Override
        public void processWillTerminate(ProcessEvent event, boolean willBeDestroyed) {
          pi.cancel();
          myProcessHandler.notifyTextAvailable(WDBundle.message("operation.cancelled", getTitle()) + "\n",
                                               ProcessOutputTypes.SYSTEM);
        }
      };
      myProcessHandler.addProcessListener(listener);
      try {
        myResult = doRun(pi);
      }
      finally {
        // Removed before the semaphore is released, so a later termination cannot touch a finished
        // task.
        myProcessHandler.removeProcessListener(listener);
        myDone.up();
      }
    }

    @Override
    protected void print(final String text, final ConsoleViewContentType contentType) {
      // The full transfer log is shown only when the setting asks for it, but error output always
      // reaches the test console as system text.
      if (myShowTransferLogs) {
        super.print(text, contentType);
      }
      if (ConsoleViewContentType.ERROR_OUTPUT.equals(contentType)) {
        myProcessHandler.notifyTextAvailable(text + "\n", ProcessOutputTypes.SYSTEM);
      }
    }

    @Override
    protected void showBalloon(MessageType type, String text, final boolean isSummary) {
    }

    boolean execute() {
      // The semaphore is taken before queueing, so waitFor cannot return before run calls up.
      myDone.down();
      myProcessHandler.notifyTextAvailable(getTitle() + "\n", ProcessOutputTypes.SYSTEM);
      // The task is queued on the event dispatch thread; execute must therefore not be called on
      // that thread, because waitFor would then block the queued runnable forever.
      ApplicationManager.getApplication().invokeLater(new Runnable() {
        @Override
        public void run() {
          queue();
        }
      });
      myDone.waitFor();
      // False when doRun reported failure; after a cancellation it holds whatever doRun returned.
      return myResult;
    }
  }
}
