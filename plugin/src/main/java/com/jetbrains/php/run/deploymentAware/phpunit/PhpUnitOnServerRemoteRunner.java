/*
 * Runs PHPUnit tests on a remote deployment server. A launcher directory is taken from the
 * deployment mapping nearest the tests. One transfer task then uploads the tests and config file,
 * writes a generated launcher script to the server and rewrites the query parameters into
 * server-relative paths. A second transfer task later deletes the remote files it recorded.
 * chooseLauncherDirectory must run before uploadFiles, which reads the mapping it stores, and
 * uploadFiles must run before cleanup, which walks the list uploadFiles fills.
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
import com.jetbrains.php.PhpBundle;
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
  private static final Logger LOG = Logger.getInstance(PhpUnitOnServerRemoteRunner.class);
  /**
   * Mapping chosen for the tests directory: its local path is the launcher directory, and it maps
   * the launcher and, as fallback, the working directory to the server.
   */
  private DeploymentPathMapping myMapping;
  /**
   * Remote paths to delete after the run, created afresh by each uploadFiles call; always holds
   * the launcher, plus the config file and the settings path when test files are deleted after the
   * run.
   */
  private Collection<WebServerConfig.RemotePath> myFilesToCleanUp;

  public PhpUnitOnServerRemoteRunner(@NotNull PhpUnitRemoteRunConfiguration.Settings parameters, @NotNull WebServerConfig server) {
    super(parameters, server);
  }

  @Override
  protected String chooseLauncherDirectory(@NotNull PublishConfig publishConfig, @NotNull VirtualFile testsDir) {
    // The first element of the lookup result is the mapping; the assertion below requires it to
    // exist with a valid web path before its local root is used as the launcher directory.
    myMapping = publishConfig.getNearestMappingForLocal(testsDir.getPath(), false, true, true, myServer).getFirst();
    LOG.assertTrue(myMapping != null && myMapping.isWebPathValid(), "no valid mapping for " + testsDir.getPath());
    return myMapping.getLocalPath();
  }

  @Override
  protected boolean uploadFiles(@NotNull Project project,
                                @NotNull final PublishConfig publishConfig,
                                @NotNull ProcessHandler runTestsProcessHandler,
                                @NotNull final Map<String, String> queryParameters,
                                @NotNull final VirtualFile testsRoot,
                                @Nullable final VirtualFile configFile) {
    // Reset on each upload so cleanup deletes only what this upload recorded.
    myFilesToCleanUp = new ArrayList<>();
    return new PhpTransferScriptTask(project, publishConfig, myServer, runTestsProcessHandler,
                                     PhpBundle.message("uploading.tests.to.server", myServer.getName()),
                                     mySettings.isShowTransferLogs(), true) {
      @Override
      protected TransferTask.ListBased.ResultWithErrors buildOperationsList(ExecutionContext context) throws FileSystemException {
        final Collection<VirtualFile> roots = new VfsUtilCore.DistinctVFilesRootsCollection();
        // Test files are added only when the setting asks for it, while a given config file is
        // always uploaded.
        if (mySettings.isUploadTestFilesBeforeRun()) {
          roots.add(testsRoot);
        }
        if (configFile != null) {
          roots.add(configFile);
        }
        final List<TransferOperation> operations = new ArrayList<>(PublishActionUtil.scanFiles(context, roots).operations);

        // These paths are added before the launcher's, so cleanup visits them first.
        if (mySettings.isDeleteTestFilesAfterRun()) {
          if (configFile != null && !StringUtil.isEmpty(configFile.getPath())) {
            myFilesToCleanUp.add(
              publishConfig.getNearestMappingForLocal(configFile.getPath(), false, true, false, myServer)
                .getFirst()
                .mapToDeployPath(configFile.getPath(), myServer));
          }
          myFilesToCleanUp.add(
            publishConfig.getNearestMappingForLocal(mySettings.getPath(), false, true, false, myServer)
              .getFirst()
              .mapToDeployPath(mySettings.getPath(), myServer));
        }

        // The launcher has no local file; a path under the mapping's local root is made up only so
        // that the same mapping can turn it into the launcher's server path.
        String launcherFakeLocalPath = DeploymentPathUtils.join(myMapping.getLocalPath(), "_intellij_phpunit_launcher.php");
        WebServerConfig.RemotePath launcherOnServer = myMapping.mapToDeployPath(launcherFakeLocalPath, myServer);
        myFilesToCleanUp.add(launcherOnServer);

        // Resolving the remote file here lets the CreateRemoteFile operation below write the
        // generated text straight to it.
        final FileObject launcherFileTarget = context.findRemoteFile(launcherOnServer, true);
        if (LOG.isDebugEnabled()) {
          LOG.debug("Launcher file path: " + launcherFileTarget.getName().getURI());
        }

        // The caller's map is changed in place, so after this call it holds server-relative paths
        // for dir, file and config instead of local ones.
        updateParameters(publishConfig, myServer, myMapping, queryParameters, "file", "config");
        operations.add(new TransferOperation.CreateRemoteFile(getLauncherText(), launcherFileTarget));

        return new ResultWithErrors(operations, new DeploymentPathUtils.ErrorsAndExclusions());
      }
    }.execute();
  }

  /**
   * Rewrites local paths in queryParameters as server paths relative to the launcher's deploy root
   * or the working directory. Example: with the launcher mapping deployed at /var/www and dir
   * mapping to /var/www/app, dir becomes app; a config mapping to /var/www/app/phpunit.xml then
   * becomes phpunit.xml, relative to the working directory.
   */
  private static void updateParameters(@NotNull PublishConfig publishConfig,
                                       @NotNull WebServerConfig server,
                                       @NotNull DeploymentPathMapping mapping,
                                       @NotNull Map<String, String> queryParameters, @NotNull String... parameterName) {
    String deployPath = FileUtil.toSystemIndependentName(mapping.getFullDeployPath(server).path);
    String workingDir = queryParameters.get("dir");
    // Without dir, names stay relative to the launcher mapping's deploy root; a working directory
    // with no mapping of its own is mapped through the launcher's.
    if (StringUtil.isNotEmpty(workingDir)) {
      DeploymentPathMapping workingDirMapping = publishConfig.getNearestMappingForLocal(workingDir, false, true, false, server).getFirst();
      String workingDirOnServer =
        FileUtil.toSystemIndependentName((workingDirMapping != null ? workingDirMapping : mapping).mapToDeployPath(workingDir, server).path);
      String workingDirRelativePath = FileUtil.getRelativePath(deployPath, workingDirOnServer, '/');
      // When the working directory yields a null or empty relative path, dir is dropped rather
      // than sent empty.
      if (StringUtil.isEmpty(workingDirRelativePath)) {
        queryParameters.remove("dir");
      } else {
        queryParameters.put("dir", workingDirRelativePath);
      }
      // From here on, the named parameters are made relative to the working directory on the
      // server.
      deployPath = workingDirOnServer;
    }

    for (String name : parameterName) {
      String localPath = queryParameters.get(name);
      if (StringUtil.isNotEmpty(localPath)) {
        DeploymentPathMapping configFileMapping =
          publishConfig.getNearestMappingForLocal(localPath, false, true, false, server).getFirst();
        // Unlike dir, a named path gets no fallback mapping and must have one of its own.
        LOG.assertTrue(configFileMapping != null, "no valid mapping for " + localPath);

        // The path is mapped through the mapping found for it, which may differ from the launcher's.
        String pathOnServer = FileUtil.toSystemIndependentName(configFileMapping.mapToDeployPath(localPath, server).path);
        String newConfigValue = FileUtil.getRelativePath(deployPath, pathOnServer, '/');
        queryParameters.put(name, newConfigValue);
      }
    }
  }


  @Override
  protected void cleanup(@NotNull Project project,
                         @NotNull PublishConfig publishConfig, @NotNull final ProcessHandler runTestsProcessHandler) {
    // Built with cancellable set to false, unlike the upload task, and its result is ignored.
    new PhpTransferScriptTask(project, publishConfig, myServer, runTestsProcessHandler,
                              PhpBundle.message("cleaning.up", myServer.getName()),
                              mySettings.isShowTransferLogs(), false) {
      @Override
      protected TransferTask.ListBased.ResultWithErrors buildOperationsList(ExecutionContext context) throws FileSystemException {
        final List<TransferOperation.Delete> result = new ArrayList<>();
        for (WebServerConfig.RemotePath path : myFilesToCleanUp) {
          // Paths that no longer exist are skipped; folders are flagged as such on the delete
          // operation.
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
   * Transfer task bound to the test run's process handler: its errors and title go to the test
   * output, and termination of the test process cancels it. execute blocks the caller until run
   * has finished.
   */
  private abstract static class PhpTransferScriptTask extends TransferTask.ListBased {
    private final Semaphore myDone = new Semaphore();
    private ProcessHandler myProcessHandler;
    private boolean myShowTransferLogs;
    /**
     * Volatile because run writes it on the task's thread while execute reads it on the waiting
     * thread.
     */
    private volatile boolean myResult;

    public PhpTransferScriptTask(@NotNull Project project,
                                 @NotNull PublishConfig publishConfig,
                                 @NotNull WebServerConfig server,
                                 @NotNull ProcessHandler processHandler,
                                 @NotNull String title,
                                 boolean showTransferLogs,
                                 boolean cancellable) {
      super(project, true, publishConfig, server, title, false, true, cancellable,
            ProjectDeploymentRevisionTracker.getInstance(project));
      myProcessHandler = processHandler;
      myShowTransferLogs = showTransferLogs;
    }

    public void run(@NotNull final ProgressIndicator pi) {
      // Only while the transfer runs, a terminating test process cancels the progress indicator
      // and prints a cancellation notice.
      final ProcessAdapter listener = new ProcessAdapter() {
        @Override
        public void processWillTerminate(ProcessEvent event, boolean willBeDestroyed) {
          pi.cancel();
          myProcessHandler.notifyTextAvailable(WDBundle.message("operation.cancelled", getTitle()) + '\n', ProcessOutputTypes.SYSTEM);
        }
      };
      myProcessHandler.addProcessListener(listener);
      try {
        myResult = doRun(pi);
      }
      finally {
        // Done in finally so the listener never outlives the transfer and the semaphore is
        // released even when doRun throws, in which case myResult keeps its default false.
        myProcessHandler.removeProcessListener(listener);
        myDone.up();
      }
    }

    @Override
    protected boolean canChangeProgressText() {
      return false;
    }

    @Override
    protected boolean isTolerateSetPermissionsErrors() {
      return true;
    }

    /**
     * Balloon notifications are suppressed; errors reach the test output through print instead.
     */
    @Override
    protected void showBalloon(MessageType type, String text, boolean isSummary) {
      // do nothing
    }

    @Override
    protected void print(String text, ConsoleViewContentType contentType) {
      // The transfer log is shown only when enabled, but error lines are always copied to the test
      // process output as system text.
      if (myShowTransferLogs) {
        super.print(text, contentType);
      }
      if (ConsoleViewContentType.ERROR_OUTPUT.equals(contentType)) {
        myProcessHandler.notifyTextAvailable(text + '\n', ProcessOutputTypes.SYSTEM);
      }
    }

    // Queues the task on the EDT and blocks until run() has finished
    boolean execute() {
      // The semaphore is taken before the task is queued, so waitFor below cannot return until run
      // has released it.
      myDone.down();
      myProcessHandler.notifyTextAvailable(getTitle() + '\n', ProcessOutputTypes.SYSTEM);
      // The queue call is posted to the UI thread; if execute itself ran on that thread, waitFor
      // would keep the posted call from ever running.
      ApplicationManager.getApplication().invokeLater(
        new Runnable() {
          @Override
          public void run() {
            queue();
          }
        }
      );
      myDone.waitFor();
      return myResult;
    }
  }
}
