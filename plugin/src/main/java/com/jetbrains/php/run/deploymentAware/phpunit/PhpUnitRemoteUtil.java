/*
 * Runs PHPUnit tests through a web server rather than a local PHP process, and checks run settings
 * against the project's files and PHP index before a run. runTests builds query parameters for the
 * chosen scope and hands off to the run path or the debug path; each of these works on a pooled
 * thread. On that thread it places a launcher script next to the tests, fetches the launcher's
 * URL, copies each response line to the run console, and then removes what it placed. The launcher
 * is either uploaded with deployment transfer tasks, together with the tests and config file, or
 * written straight into the local tests directory when the server needs no transfer. The two paths
 * share these steps but differ in how they call HTTP, whether they wait for the debug session, and
 * how they end the run handler.
 */
package com.jetbrains.php.run.deploymentAware.phpunit;

import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopes;
import com.intellij.util.PathUtil;
import com.intellij.util.ResourceUtil;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.concurrency.Semaphore;
import com.intellij.util.containers.HashMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.phpunit.PhpUnitLocalRunConfiguration;
import com.jetbrains.php.phpunit.PhpUnitUtil;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.run.filters.PhpUnitFilter;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.ExecutionContext;
import com.jetbrains.plugins.webDeployment.ProjectDeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.PublishUtils;
import com.jetbrains.plugins.webDeployment.TransferOperation;
import com.jetbrains.plugins.webDeployment.TransferTask;
import com.jetbrains.plugins.webDeployment.actions.PublishActionUtil;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig.RemotePath;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static helpers; the private constructor below keeps it from being instantiated.
 */
public final class PhpUnitRemoteUtil {
  /**
   * isSuiteMethod accepts a method only if it has this name and is also public, static and not
   * abstract.
   */
  private static final String PHPUNIT_SUITE_METHOD = "suite";
  /**
   * isTestMethod accepts a public, non-abstract method whose name starts with this prefix, so
   * "testFoo" and "tests" both match.
   */
  private static final String PHPUNIT_TEST_METHOD_PREFIX = "test";
  /**
   * Looked up as a tag in a method's doc comment, so a method with any name counts as a test when
   * this tag is present.
   */
  private static final String PHPUNIT_TEST_METHOD_ANNOTATION = "@test";
  /**
   * One name is used for the launcher in four places: the local or remote file that is written,
   * the web path that is fetched, and the entry removed in cleanup.
   */
  private static final String SCRIPT_FILE = "_intellij_phpunit_launcher.php";
  /**
   * Octal literal, so uploaded test files and folders get read, write and execute rights for
   * everyone; both setters in the run and debug paths use it.
   */
  private static final int TEST_PERMISSIONS = 0777;

  private PhpUnitRemoteUtil() {
  }

  /**
   * Gets the file or directory name from the settings path and adds keys for the scope. Example:
   * Method scope, path /p/tests/FooTest.php, class FooTest, method testBar gives {mode=m,
   * file=FooTest.php, class=FooTest, method=testBar}. XML scope adds nothing, and an unresolvable
   * path returns an empty map. The map is mutable because runTests adds caller entries to it.
   */
  @NotNull
  public static Map<String, String> createGetQueryParameters(@NotNull final PhpUnitRemoteRunConfiguration.Settings settings) {
    final Map<String, String> parameters = new HashMap<String, String>();
    // The refreshing lookup also finds files created on disk since the last VFS refresh, not just
    // those already known.
    final VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByPath(settings.getPath());
    if (file == null) {
      return parameters;
    }

    // Only the last path segment is sent, so no local directory reaches the server; for Directory
    // scope this is the directory's own name.
    final String name = file.getName();
    switch (settings.getScope()) {
      case Class:
        parameters.put(PARAMETER_MODE, MODE_CLASS);
        parameters.put(PARAMETER_FILE, name);
        parameters.put(PARAMETER_CLASS, settings.getClassName());
        break;
      case Method:
        parameters.put(PARAMETER_MODE, MODE_METHOD);
        parameters.put(PARAMETER_FILE, name);
        parameters.put(PARAMETER_CLASS, settings.getMethodClassName());
        parameters.put(PARAMETER_METHOD, settings.getMethodName());
        break;
      case File:
        parameters.put(PARAMETER_MODE, MODE_FILE);
        parameters.put(PARAMETER_FILE, name);
        break;
      case Directory:
        parameters.put(PARAMETER_MODE, MODE_DIRECTORY);
        parameters.put(PARAMETER_FILE, name);
        break;
    }
    return parameters;
  }

  /**
   * Fills the placeholders in the launcher text. The config path and working directory are written
   * with forward slashes. An empty working directory leaves its placeholder in the text. The
   * separator is escaped so that on Windows each remaining placeholder becomes two backslash
   * characters, and on other systems it becomes a slash.
   */
  public static String getRemoteLauncherText(@NotNull Project project,
                                             @NotNull PhpUnitRemoteRunConfiguration.Settings params,
                                             @NotNull String configFilePath,
                                             @Nullable String wokringDirectory) {
    String fileText = getLauncherText();
    // An empty configFilePath still replaces the placeholder, so the launcher gets an empty string
    // there.
    fileText = fileText.replace("/*config_xml*/", FileUtil.toSystemIndependentName(configFilePath));
    if (StringUtil.isNotEmpty(wokringDirectory)) {
      fileText = fileText.replace("/*working_directory*/", FileUtil.toSystemIndependentName(wokringDirectory));
    }
    // String.replace is literal here, so the doubled backslash is inserted as two characters.
    // getLauncherText has already replaced the first occurrence with the same text.
    fileText = fileText.replace("/*system_delimiter*/", File.separator.replace("\\", "\\\\"));
    return fileText;
  }

  /**
   * Returns once work is handed to a pooled thread. With no debug handler, the run path is used;
   * otherwise the debug path is used. Both get the merged parameters and a 30 second timeout.
   */
  public static void runTests(@NotNull final Project project,
                              @NotNull final PhpUnitRemoteRunConfiguration.Settings settings,
                              @NotNull final ProcessHandler runTestsProcessHandler,
                              @Nullable final ProcessHandler debugProcessHandler,
                              @NotNull final Map<String, String> additionalQueryParameters) {
    final VirtualFile testsRoot = LocalFileSystem.getInstance().refreshAndFindFileByPath(settings.getPath());
    // An empty config name and a config path that does not resolve both give null, and then no
    // config file is uploaded.
    VirtualFile configFile = !StringUtil.isEmpty(settings.getConfigFileName()) ? LocalFileSystem.getInstance()
      .refreshAndFindFileByPath(settings.getConfigFileName()) : null;

    Map<String, String> queryParameters = createGetQueryParameters(settings);
    // Caller entries go in last, so a key such as "mode" from additionalQueryParameters overrides
    // the value built from the scope.
    queryParameters.putAll(additionalQueryParameters);

    if (debugProcessHandler == null) {
      executeScriptOnServer(testsRoot,
                            configFile,
                            runTestsProcessHandler,
                            project,
                            queryParameters,
                            settings,
                            RUN_HTTP_RESPONSE_TIMEOUT);
    }
    else {
      // The run console is started only when the debug process reports its own start, which keeps
      // the two handlers in step.
      debugProcessHandler.addProcessListener(new ProcessAdapter() {
        @Override
        public void startNotified(ProcessEvent event) {
          runTestsProcessHandler.startNotify();
        }
      });
      executeScriptOnServerForDebug(testsRoot,
                                    configFile,
                                    runTestsProcessHandler,
                                    debugProcessHandler,
                                    project,
                                    queryParameters,
                                    settings,
                                    DEBUG_HTTP_RESPONSE_TIMEOUT);
    }
  }

  /**
   * Package-visible and shared by both execution paths for debug tracing, warnings and mapping
   * assertions.
   */
  final static Logger LOG = Logger.getInstance("#com.jetbrains.php.run.deploymentAware.phpunit.PhpUnitRemoteUtil");

  /**
   * Query keys for the launcher request; they are filled in createGetQueryParameters.
   */
  private static final String PARAMETER_MODE = "mode";
  private static final String PARAMETER_CLASS = "class";
  private static final String PARAMETER_FILE = "file";
  private static final String PARAMETER_METHOD = "method";

  /**
   * One-letter mode values, one for each scope except XML, chosen in createGetQueryParameters's
   * switch.
   */
  private static final String MODE_CLASS = "c";
  private static final String MODE_METHOD = "m";
  private static final String MODE_FILE = "f";
  private static final String MODE_DIRECTORY = "d";

  /**
   * Both timeouts are 30,000 milliseconds. The run path passes its value to PublishUtils.openUrl;
   * the debug path sets its value as HttpClient's connection manager timeout.
   */
  private static final int DEBUG_HTTP_RESPONSE_TIMEOUT = 30 * 1000;
  private static final int RUN_HTTP_RESPONSE_TIMEOUT = 30 * 1000;

  /**
   * Must start on the event dispatch thread, which the first line asserts. It saves editors first
   * so disk content matches what the user sees, then does upload, HTTP fetch and cleanup in order
   * on a pooled thread. Whatever happens, including an exception, the finally block destroys the
   * run process if it is not already ending.
   */
  public static void executeScriptOnServer(final VirtualFile testsRoot,
                                           @Nullable final VirtualFile configFile,
                                           final ProcessHandler processHandler,
                                           final Project project,
                                           final Map<String, String> queryParameters,
                                           final PhpUnitRemoteRunConfiguration.Settings runnerParameters,
                                           final int httpTimeout) {
    ApplicationManager.getApplication().assertIsDispatchThread();
    // Unsaved edits to tests or config would otherwise be missed by the upload or by a server
    // reading local files.
    FileDocumentManager.getInstance().saveAllDocuments();
    ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
      public void run() {
        try {
          // A single test file is run through its parent directory; the launcher is put there and
          // fetched from its web path.
          final VirtualFile testsDir = testsRoot.isDirectory() ? testsRoot : testsRoot.getParent();
          // The overrides below are set on the object returned by clone() rather than on the
          // instance that getInstance returns.
          final PublishConfig publishConfig = PublishConfig.getInstance(project).clone();
          // Settings for this run: no forced overwrite, abort the transfer on its first error, and
          // 0777 permissions for created files and folders.
          publishConfig.setOverwriteAll(false);
          publishConfig.setStopOnFirstError(true);
          publishConfig.setFilePermissions(TEST_PERMISSIONS);
          publishConfig.setFolderPermissions(TEST_PERMISSIONS);
          final WebServerConfig server = WebServersConfigManager.getInstance().findServer(runnerParameters.getServerId());
          if (LOG.isDebugEnabled()) LOG.debug("Uploading test files in " + testsRoot.getPresentableUrl());
          // Filled only while building upload operations and read by the cleanup task, so it stays
          // empty when no transfer happens.
          final Collection<RemotePath> cleanup = new ArrayList<RemotePath>();

          // Adapts an asynchronous TransferTask into a blocking call for this pooled thread.
          // execute() queues the task on the EDT and waits on a semaphore. run() stores doRun's
          // result in a volatile field and releases the semaphore in its finally block. Subclasses
          // only supply buildOperationsList.
          abstract class MyTask extends TransferTask.ListBased {
            /**
             * down() in execute and up() in run's finally form a pair, so waitFor() returns once
             * run has ended, even when doRun throws.
             */
            private final Semaphore myDone = new Semaphore();
            /**
             * Written on the task's thread and read by the waiting pooled thread after waitFor;
             * volatile makes the write visible.
             */
            private volatile boolean myResult;

            public MyTask(String title, boolean cancellable) {
              super(project, true, publishConfig, server, title, false, true, cancellable,
                    ProjectDeploymentRevisionTracker.getInstance(project));
            }

            @Override
            public void run(@NotNull final ProgressIndicator pi) {
              // Stopping the run cancels the transfer's progress indicator, so an upload or
              // cleanup that is in progress aborts instead of finishing.
              final ProcessAdapter listener = new ProcessAdapter() {
                @Override
                public void processWillTerminate(ProcessEvent event, boolean willBeDestroyed) {
                  pi.cancel();
                }
              };
              processHandler.addProcessListener(listener);
              try {
                myResult = doRun(pi);
              }
              finally {
                // Removal in finally stops listeners from piling up on the handler, since the
                // upload and cleanup tasks each add one.
                processHandler.removeProcessListener(listener);
                myDone.up();
              }
            }

            @Override
            protected void print(String text, ConsoleViewContentType contentType) {
              if (runnerParameters.isShowTransferLogs()) {
                super.print(text, contentType);
              }
              if (ConsoleViewContentType.ERROR_OUTPUT.equals(contentType)) {
                processHandler.notifyTextAvailable(text + "\n", ProcessOutputTypes.SYSTEM);
              }
            }

            @Override
            protected void showBalloon(MessageType type, String text, boolean isSummary) {}

            // queues the task on the EDT and blocks until it has finished
            boolean execute() {
              // Raised before queuing so that a task finishing at once cannot call up() before
              // this down().
              myDone.down();
              processHandler.notifyTextAvailable(getTitle() + "\n", ProcessOutputTypes.SYSTEM);
              ApplicationManager.getApplication().invokeLater(new Runnable() {
                public void run() {
                  queue();
                }
              });
              // Blocks until run's finally block calls up(). Calling execute on the EDT would
              // deadlock, because queue() is itself waiting in invokeLater.
              myDone.waitFor();
              return myResult;
            }

            protected boolean canChangeProgressText() {
              return false;
            }

            protected boolean isTolerateSetPermissionsErrors() {
              return true;
            }
          }

          boolean result;
          // True sends files through the deployment transfer; false means the server reads the
          // local tests directory, so only the launcher is written locally.
          if (server.needsTransfer()) {
            // The upload passes true for cancellable; the cleanup task further below passes false.
            result = new MyTask(PhpBundle.message("uploading.tests.to.server", server.getName()), true) {
              protected ResultWithErrors buildOperationsList(ExecutionContext context) throws FileSystemException {
                // The collection keeps roots distinct, so a config file inside testsRoot is not
                // added as a second root.
                final Collection<VirtualFile> roots = new VfsUtilCore.DistinctVFilesRootsCollection(new VirtualFile[]{testsRoot});
                if (configFile != null) {
                  roots.add(configFile);
                }
                // Copied into a new list because the launcher creation step is appended after the
                // scanned operations.
                final List<TransferOperation> operations = new ArrayList<TransferOperation>(PublishActionUtil.scanFiles(context, roots)
                                                                                              .operations);
                // The config file and test path are recorded for removal only when the settings
                // ask to delete test files; the launcher path is recorded at every upload.
                if (runnerParameters.isDeleteTestFilesAfterRun()) {
                  if (!StringUtil.isEmpty(runnerParameters.getConfigFileName())) {
                    //noinspection ConstantConditions
                    cleanup.add(publishConfig.getNearestMappingForLocal(runnerParameters.getConfigFileName(), false, true, false,
                                                                        server)
                                  .getFirst().mapToDeployPath(runnerParameters.getConfigFileName(), server));
                  }
                  //noinspection ConstantConditions
                  cleanup.add(publishConfig.getNearestMappingForLocal(runnerParameters.getPath(), false, true, false,
                                                                      server)
                                .getFirst().mapToDeployPath(runnerParameters.getPath(), server));
                }
                // The launcher must be reachable by URL, so the tests directory needs a mapping
                // with a valid web path. agentPath is later derived from the same directory.
                DeploymentPathMapping launcherMapping =
                  publishConfig.getNearestMappingForLocal(testsDir.getPath(), false, true, true, server).getFirst();
                LOG.assertTrue(launcherMapping != null && launcherMapping.isWebPathValid(), "no valid mapping for " + testsDir.getPath());
                // The launcher never exists locally here. A local path is made up only so that the
                // mapping can turn it into a deployment path, e.g. /p/tests becomes
                // /p/tests/_intellij_phpunit_launcher.php before mapping.
                final String launcherFakeLocalPath = DeploymentPathUtils.join(testsDir.getPath(), SCRIPT_FILE);
                cleanup.add(launcherMapping.mapToDeployPath(launcherFakeLocalPath, server));
                final FileObject launcherFileTarget =
                  context.findRemoteFile(launcherMapping.mapToDeployPath(launcherFakeLocalPath, server), true);
                if (LOG.isDebugEnabled()) LOG.debug("Launcher file path: " + launcherFileTarget.getName().getURI());
                // Stays empty when there is no config file, so the launcher's config placeholder
                // is filled with an empty string.
                String configFilePath = "";
                if (configFile != null) {
                  DeploymentPathMapping configFileMapping =
                    publishConfig.getNearestMappingForLocal(runnerParameters.getConfigFileName(), false, true, false, server).getFirst();
                  LOG.assertTrue(configFileMapping != null, "no valid mapping for configuration file " + runnerParameters.getConfigFileName());
                  // The launcher is given the config file's deployed, server-side path, not its
                  // local path.
                  configFilePath = server.getPresentablePath(configFileMapping.mapToDeployPath(runnerParameters.getConfigFileName(), server));
                }
                // Stays empty when no working directory is set, and then getRemoteLauncherText
                // leaves that placeholder unchanged.
                String workingDirectory = "";
                if (!StringUtil.isEmpty(runnerParameters.getCommandLineSettings().getWorkingDirectory())) {
                  DeploymentPathMapping workingDirectoryMapping =
                    publishConfig.getNearestMappingForLocal(runnerParameters.getCommandLineSettings().getWorkingDirectory(), false, true, false, server).getFirst();
                  LOG.assertTrue(workingDirectoryMapping != null,
                                 "no valid mapping for working directory" + runnerParameters.getCommandLineSettings().getWorkingDirectory());
                  workingDirectory = server.getPresentablePath(workingDirectoryMapping.mapToDeployPath(runnerParameters.getCommandLineSettings().getWorkingDirectory(), server));
                }
                // The launcher text is written straight to the remote target as one more operation
                // in the same transfer as the tests.
                TransferOperation.CreateRemoteFile op = new TransferOperation.CreateRemoteFile(
                  getRemoteLauncherText(project, runnerParameters, configFilePath, workingDirectory),
                  launcherFileTarget);
                operations.add(op);
                return new ResultWithErrors(operations, new DeploymentPathUtils.ErrorsAndExclusions());
              }
            }.execute();
          } else {
            // No transfer: the launcher is created or overwritten in the local tests directory
            // inside a write action. Any IOException is shown in the console and counts as
            // failure.
            try {
              result = true;
              execute(new ThrowableRunnable<IOException>() {
                @Override
                public void run() throws IOException {
                  VirtualFile file = testsDir.findChild(SCRIPT_FILE);
                  if (file == null) {
                    file = testsDir.createChildData(PhpUnitRemoteUtil.class, SCRIPT_FILE);
                  }
                  // Local paths are used unmapped here because the server reads the same files.
                  String fileContent = getRemoteLauncherText(project, runnerParameters, configFile!= null ? configFile.getPresentableUrl() : "",
                                                             runnerParameters.getCommandLineSettings().getWorkingDirectory());
                  VfsUtil.saveText(file, fileContent);
                }
              });
            }
            catch (IOException e) {
              processHandler.notifyTextAvailable(e.getMessage() + "\n", ProcessOutputTypes.SYSTEM);
              result = false;
            }
          }
          // A failed upload, or a run the user stopped, returns before the request and before
          // cleanup. The finally block still destroys the process if needed.
          if (!result || processHandler.isProcessTerminating() || processHandler.isProcessTerminated()) return;
          processHandler.notifyTextAvailable(PhpBundle.message("executing.tests") + "\n", ProcessOutputTypes.SYSTEM);
          // Example: if the tests directory maps to web path /tests, agentPath is
          // /tests/_intellij_phpunit_launcher.php, and the query from queryParameters is then
          // appended.
          String agentPath = DeploymentPathUtils.joinWebPath(publishConfig.mapToWebPath(testsDir.getPath(), server), SCRIPT_FILE);
          BufferedReader reader = null;
          String agentUrl = PhpDebugUtil.joinUrl(agentPath, PhpDebugUtil.getQuery(queryParameters));
          if (LOG.isDebugEnabled()) LOG.debug("Retrieving test results from: " + agentUrl);
          try {
            final FileObject httpFile = PublishUtils.openUrl(agentUrl, httpTimeout);
            reader = new BufferedReader(new InputStreamReader(httpFile.getContent().getInputStream()));
            String line;
            // Empty lines are dropped. Lines without the "##" prefix go to the console unchanged,
            // while "##" lines are first passed through PhpUnitFilter.pretify. All of them are
            // sent as system output.
            while ((line = reader.readLine()) != null) {
              if (StringUtil.isNotEmpty(line)) {
                if (LOG.isDebugEnabled()) LOG.debug("PHPUnit: " + line);
                if (!line.startsWith("##")) {
                  processHandler.notifyTextAvailable(line + "\n", ProcessOutputTypes.SYSTEM);
                  continue;
                }
                String out = PhpUnitFilter.pretify(line);
                processHandler.notifyTextAvailable(out + "\n", ProcessOutputTypes.SYSTEM);
              }
            }
          }
          catch (FileSystemException e) {
            LOG.warn(e);
            processHandler.notifyTextAvailable(PhpBundle.message("failed.to.retrieve.test.data", agentPath) + "\n",
                                               ProcessOutputTypes.SYSTEM);
          }
          catch (IOException e) {
            LOG.warn(e);
            processHandler.notifyTextAvailable(PhpBundle.message("failed.to.retrieve.test.data", agentPath) + "\n",
                                               ProcessOutputTypes.SYSTEM);
          }
          finally {
            // Any error while closing is ignored, so it cannot hide the earlier outcome.
            if (reader != null) {
              try {
                reader.close();
              }
              catch (IOException ignored) {}
            }
          }
          // A run stopped during the request skips cleanup, which leaves uploaded files and the
          // launcher in place.
          if (processHandler.isProcessTerminating() || processHandler.isProcessTerminated()) return;
          if (LOG.isDebugEnabled()) LOG.debug("Cleaning up");
          if (server.needsTransfer()) {
            // Deletes every recorded path that exists on the server, marking folders by their
            // remote type. This task passes false for cancellable, so stopping the run does not
            // interrupt it.
            new MyTask(PhpBundle.message("cleaning.up", server.getName()), false) {
              protected ResultWithErrors buildOperationsList(ExecutionContext context) throws FileSystemException {
                List<TransferOperation.Delete> result = new ArrayList<TransferOperation.Delete>();
                for (RemotePath path : cleanup) {
                  final FileObject file = context.findRemoteFile(path, true);
                  if (file.exists()) {
                    result.add(new TransferOperation.Delete(file, file.getType() == FileType.FOLDER, true));
                  }
                }
                return new ResultWithErrors(result, new DeploymentPathUtils.ErrorsAndExclusions());
              }
            }.execute();
          } else {
            // The tests are the user's own local files, so only the launcher is removed here.
            try {
              execute(new ThrowableRunnable<IOException>() {
                @Override
                public void run() throws IOException {
                  VirtualFile file = testsDir.findChild(SCRIPT_FILE);
                  if (file != null) {
                    file.delete(PhpUnitRemoteUtil.class);
                  }
                }
              });
            }
            catch (IOException e) {
              processHandler.notifyTextAvailable(e.getMessage() + "\n", ProcessOutputTypes.SYSTEM);
            }
          }
        }
        finally {
          // Every exit, normal or by exception, ends the run unless it is already terminating.
          if (!processHandler.isProcessTerminated() && !processHandler.isProcessTerminating()) {
            processHandler.destroyProcess();
          }
        }
      }
    });
  }

  /**
   * Same upload, fetch and cleanup sequence as executeScriptOnServer, with these differences. It
   * does not assert the calling thread. It fetches with commons HttpClient and reports status
   * codes other than 200. It waits for the debug process to end before cleanup. It ends the run
   * handler with detachProcess on every exit.
   */
  public static void executeScriptOnServerForDebug(final VirtualFile testsRoot,
                                                   @Nullable final VirtualFile configFile,
                                                   final ProcessHandler runTestsProcessHandler, final ProcessHandler debugProcessHandler,
                                                   final Project project,
                                                   final Map<String, String> queryParameters,
                                                   final PhpUnitRemoteRunConfiguration.Settings runnerParameters,
                                                   final int httpTimeout) {
    FileDocumentManager.getInstance().saveAllDocuments();
    ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
      public void run() {
        try {
          final VirtualFile testsDir = testsRoot.isDirectory() ? testsRoot : testsRoot.getParent();
          final PublishConfig publishConfig = PublishConfig.getInstance(project).clone();
          publishConfig.setOverwriteAll(false);
          publishConfig.setStopOnFirstError(true);
          publishConfig.setFilePermissions(TEST_PERMISSIONS);
          publishConfig.setFolderPermissions(TEST_PERMISSIONS);
          // Settings, overrides and cleanup list are set up as in the run path; see the matching
          // steps there.
          final WebServerConfig server = WebServersConfigManager.getInstance().findServer(runnerParameters.getServerId());
          if (LOG.isDebugEnabled()) LOG.debug("Uploading test files in " + testsRoot.getPresentableUrl());
          final Collection<RemotePath> cleanup = new ArrayList<RemotePath>();

          // Same blocking adapter as in the run path, but it listens to and prints into the
          // run-tests handler, not the debug handler.
          abstract class MyTask extends TransferTask.ListBased {
            private final Semaphore myDone = new Semaphore();
            private volatile boolean myResult;

            public MyTask(String title, boolean cancellable) {
              super(project, true, publishConfig, server, title, false, true, cancellable,
                    ProjectDeploymentRevisionTracker.getInstance(project));
            }

            @Override
            public void run(@NotNull final ProgressIndicator pi) {
              final ProcessAdapter listener = new ProcessAdapter() {
                @Override
                public void processWillTerminate(ProcessEvent event, boolean willBeDestroyed) {
                  pi.cancel();
                }
              };
              runTestsProcessHandler.addProcessListener(listener);

              try {
                myResult = doRun(pi);
              }
              finally {
                runTestsProcessHandler.removeProcessListener(listener);
                myDone.up();
              }
            }

            @Override
            protected void print(String text, ConsoleViewContentType contentType) {
              if (runnerParameters.isShowTransferLogs()) {
                super.print(text, contentType);
              }
              if (ConsoleViewContentType.ERROR_OUTPUT.equals(contentType)) {
                runTestsProcessHandler.notifyTextAvailable(text + "\n", ProcessOutputTypes.SYSTEM);
              }
            }

            @Override
            protected void showBalloon(MessageType type, String text, boolean isSummary) {}

            // queues the task on the EDT and blocks until it has finished
            boolean execute() {
              myDone.down();
              runTestsProcessHandler.notifyTextAvailable(getTitle() + "\n", ProcessOutputTypes.SYSTEM);
              ApplicationManager.getApplication().invokeLater(new Runnable() {
                public void run() {
                  queue();
                }
              });
              myDone.waitFor();
              return myResult;
            }

            protected boolean canChangeProgressText() {
              return false;
            }

            protected boolean isTolerateSetPermissionsErrors() {
              return true;
            }
          }

          boolean result;
          if (server.needsTransfer()) {
            // The operation list is built the same way as in the run path: scanned tests and
            // config, cleanup entries, then the launcher.
            result = new MyTask(PhpBundle.message("uploading.tests.to.server", server.getName()), true) {
              protected ResultWithErrors buildOperationsList(ExecutionContext context) throws FileSystemException {
                final Collection<VirtualFile> roots = new VfsUtilCore.DistinctVFilesRootsCollection(new VirtualFile[]{testsRoot});
                if (configFile != null) {
                  roots.add(configFile);
                }
                final List<TransferOperation> operations = new ArrayList<TransferOperation>(PublishActionUtil.scanFiles(context, roots)
                                                                                              .operations);
                if (runnerParameters.isDeleteTestFilesAfterRun()) {
                  if (!StringUtil.isEmpty(runnerParameters.getConfigFileName())) {
                    //noinspection ConstantConditions
                    cleanup.add(publishConfig.getNearestMappingForLocal(runnerParameters.getConfigFileName(), false, true, false,
                                                                        server)
                                  .getFirst().mapToDeployPath(runnerParameters.getConfigFileName(), server));
                  }
                  //noinspection ConstantConditions
                  cleanup.add(publishConfig.getNearestMappingForLocal(runnerParameters.getPath(), false, true, false,
                                                                      server)
                                .getFirst().mapToDeployPath(runnerParameters.getPath(), server));
                }
                DeploymentPathMapping launcherMapping =
                  publishConfig.getNearestMappingForLocal(testsDir.getPath(), false, true, true, server).getFirst();
                LOG.assertTrue(launcherMapping != null && launcherMapping.isWebPathValid(), "no valid mapping for " + testsDir.getPath());
                final String launcherFakeLocalPath = DeploymentPathUtils.join(testsDir.getPath(), SCRIPT_FILE);
                cleanup.add(launcherMapping.mapToDeployPath(launcherFakeLocalPath, server));
                final FileObject launcherFileTarget =
                  context.findRemoteFile(launcherMapping.mapToDeployPath(launcherFakeLocalPath, server), true);
                if (LOG.isDebugEnabled()) LOG.debug("Launcher file path: " + launcherFileTarget.getName().getURI());
                String configFilePath = "";
                if (configFile != null) {
                  DeploymentPathMapping configFileMapping =
                    publishConfig.getNearestMappingForLocal(runnerParameters.getConfigFileName(), false, true, false, server).getFirst();
                  LOG.assertTrue(configFileMapping != null, "no valid mapping for configuration file " + runnerParameters.getConfigFileName());
                  configFilePath = server.getPresentablePath(configFileMapping.mapToDeployPath(runnerParameters.getConfigFileName(), server));
                }
                String workingDirectory = "";
                if (!StringUtil.isEmpty(runnerParameters.getCommandLineSettings().getWorkingDirectory())) {
                  DeploymentPathMapping workingDirectoryMapping =
                    publishConfig.getNearestMappingForLocal(runnerParameters.getCommandLineSettings().getWorkingDirectory(), false, true, false, server).getFirst();
                  LOG.assertTrue(workingDirectoryMapping != null,
                                 "no valid mapping for working directory" + runnerParameters.getCommandLineSettings().getWorkingDirectory());
                  workingDirectory = server.getPresentablePath(workingDirectoryMapping.mapToDeployPath(runnerParameters.getCommandLineSettings().getWorkingDirectory(), server));
                }
                TransferOperation.CreateRemoteFile op = new TransferOperation.CreateRemoteFile(
                  getRemoteLauncherText(project, runnerParameters, configFilePath, workingDirectory),
                  launcherFileTarget);
                operations.add(op);
                return new ResultWithErrors(operations, new DeploymentPathUtils.ErrorsAndExclusions());
              }
            }.execute();
          } else {
            try {
              result = true;
              execute(new ThrowableRunnable<IOException>() {
                @Override
                public void run() throws IOException {
                  VirtualFile file = testsDir.findChild(SCRIPT_FILE);
                  if (file == null) {
                    file = testsDir.createChildData(PhpUnitRemoteUtil.class, SCRIPT_FILE);
                  }
                  String fileContent = getRemoteLauncherText(project, runnerParameters, configFile!= null ? configFile.getPresentableUrl() : "",
                                                             runnerParameters.getCommandLineSettings().getWorkingDirectory());
                  VfsUtil.saveText(file, fileContent);
                }
              });
            }
            catch (IOException e) {
              runTestsProcessHandler.notifyTextAvailable(e.getMessage() + "\n", ProcessOutputTypes.SYSTEM);
              result = false;
            }
          }
          // A failed upload detaches right away and skips the request. Unlike the run path,
          // termination is not checked here before the request.
          if (!result) {
            runTestsProcessHandler.detachProcess();
            return;
          }
          runTestsProcessHandler.notifyTextAvailable(PhpBundle.message("executing.tests") + "\n", ProcessOutputTypes.SYSTEM);
          String agentPath = DeploymentPathUtils.joinWebPath(publishConfig.mapToWebPath(testsDir.getPath(), server), SCRIPT_FILE);
          BufferedReader reader = null;
          // A new client is created for each call. httpTimeout goes only into its connection
          // manager timeout.
          final HttpClient httpClient = new HttpClient();
          final HttpMethod httpMethod = new GetMethod(PhpDebugUtil.joinUrl(agentPath, PhpDebugUtil.getQuery(queryParameters)));
          final HttpClientParams httpClientParams = new HttpClientParams();
          httpClientParams.setConnectionManagerTimeout(httpTimeout);
          httpClient.setParams(httpClientParams);
          try {
            final int statusCode = httpClient.executeMethod(httpMethod);
            // A status other than 200 is reported, but the body is still read and shown, since it
            // may hold the server's own error text.
            if (statusCode != HttpStatus.SC_OK) {
              if (LOG.isDebugEnabled()) LOG.debug("Http request failed: " + httpMethod.getStatusLine());
              runTestsProcessHandler.notifyTextAvailable("Http request failed: " + httpMethod.getStatusLine() + "\n", ProcessOutputTypes.SYSTEM);
            }
            reader = new BufferedReader(new InputStreamReader(httpMethod.getResponseBodyAsStream()));
            String line;
            while ((line = reader.readLine()) != null) {
              // Lines of only whitespace are skipped as well, which is stricter than the run
              // path's isNotEmpty check.
              if (StringUtil.isEmptyOrSpaces(line)) continue;
              if (LOG.isDebugEnabled()) LOG.debug("PHPUnit: " + line);
              if (!line.startsWith("##")) {
                runTestsProcessHandler.notifyTextAvailable(line + "\n", ProcessOutputTypes.SYSTEM);
                continue;
              }
              String out = PhpUnitFilter.pretify(line);
              runTestsProcessHandler.notifyTextAvailable(out + "\n", ProcessOutputTypes.SYSTEM);
            }
          }
          catch (IOException e) {
            LOG.warn(e);
            runTestsProcessHandler.notifyTextAvailable("Failed to retrieve test results from the server at " + agentPath + "\n",
                                                       ProcessOutputTypes.SYSTEM);
          }
          finally {
            // The connection is released on every outcome before the reader is closed.
            httpMethod.releaseConnection();
            if (reader != null) {
              try {
                reader.close();
              }
              catch (IOException ignored) {}
            }
          }

          // Blocks until the debug session ends, so the launcher and tests stay on the server
          // while the debugger may still request them.
          debugProcessHandler.waitFor();

          if (LOG.isDebugEnabled()) LOG.debug("Cleaning up");
          if (server.needsTransfer()) {
            new MyTask(PhpBundle.message("cleaning.up", server.getName()), false) {
              protected ResultWithErrors buildOperationsList(ExecutionContext context) throws FileSystemException {
                List<TransferOperation.Delete> result = new ArrayList<TransferOperation.Delete>();
                for (RemotePath path : cleanup) {
                  final FileObject file = context.findRemoteFile(path, true);
                  if (file.exists()) {
                    result.add(new TransferOperation.Delete(file, file.getType() == FileType.FOLDER, true));
                  }
                }
                return new ResultWithErrors(result, new DeploymentPathUtils.ErrorsAndExclusions());
              }
            }.execute();
          } else {
            try {
              execute(new ThrowableRunnable<IOException>() {
                @Override
                public void run() throws IOException {
                  VirtualFile file = testsDir.findChild(SCRIPT_FILE);
                  if (file != null) {
                    file.delete(PhpUnitRemoteUtil.class);
                  }
                }
              });
            }
            catch (IOException e) {
              runTestsProcessHandler.notifyTextAvailable(e.getMessage() + "\n", ProcessOutputTypes.SYSTEM);
            }
          }
        }
        finally {
          // Detaching in finally ends the run console on every path, including exceptions thrown
          // during cleanup.
          runTestsProcessHandler.detachProcess();
        }
      }
    });
  }

  /**
   * Runs the given I/O inside a write action on the EDT and waits for it. The IOException is
   * stored in a Ref because Runnable cannot throw checked exceptions, and it is rethrown on the
   * calling thread once the action returns.
   */
  static void execute(final ThrowableRunnable<IOException> runnable) throws IOException {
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
    // On the EDT the action runs at once; invokeAndWait from the EDT would not be used here.
    if (ApplicationManager.getApplication().isDispatchThread()) {
      r.run();
    }
    else {
      ProgressIndicator pi = ProgressManager.getInstance().getProgressIndicator();
      // Uses the current progress indicator's modality so the write action can run while that
      // modal progress is shown; without an indicator it uses NON_MODAL.
      ApplicationManager.getApplication().invokeAndWait(r, pi != null ? pi.getModalityState() : ModalityState.NON_MODAL);
    }
    if (!error.isNull()) {
      throw error.get();
    }
  }

  /**
   * Checks the settings for the current scope. Class scope needs a project file holding exactly
   * one test class of that name. Method scope also needs a test method on that class. File scope
   * needs the file only, Directory scope needs a project directory holding PHP files, and XML
   * scope needs a config name. The first failure is thrown as RuntimeConfigurationError.
   */
  public static void checkScopeAndOptions(final Project project, final PhpUnitRemoteRunConfiguration.Settings params)
    throws RuntimeConfigurationError {
    final PhpUnitRemoteRunConfiguration.Settings.Scope scope = params.getScope();

    switch (scope) {
      case Class: {
        final VirtualFile testFile = getAndCheckFile(params.getPath(), project);
        getAndCheckClass(params.getClassName(), testFile, project);
        break;
      }
      case Method: {
        final VirtualFile testFile = getAndCheckFile(params.getPath(), project);
        final PhpClass clazz = getAndCheckClass(params.getMethodClassName(), testFile, project);
        getAndCheckMethod(params.getMethodName(), clazz);
        break;
      }
      case File: {
        getAndCheckFile(params.getPath(), project);
        break;
      }
      case Directory: {
        getAndCheckDirectory(params.getPath(), project);
        break;
      }
      case XML: {
        if (StringUtil.isEmpty(params.getConfigFileName())) {
          throw new RuntimeConfigurationError(PhpBundle.message("php.xml.file.path.empty"));
        }
        break;
      }
    }
    // This check applies to every scope, but only when a config name is given.
    final String configFileName = params.getConfigFileName();
    if (StringUtil.isNotEmpty(configFileName) && !PhpRunUtil.isValidFilePath(configFileName)) {
      throw new RuntimeConfigurationError(PhpBundle.message("configuration.file.not.found", configFileName));
    }

    // When groups are used, at least one included or excluded group is required, except in Method
    // scope, where the method alone selects the test.
    if (params.getIsGroupsUsed()) {
      if (params.getScope() != PhpUnitRemoteRunConfiguration.Settings.Scope.Method && params.getIncludedGroups().isEmpty() &&
          params.getExcludedGroups().isEmpty()) {
        throw new RuntimeConfigurationError(PhpBundle.message("php.unit.no.groups.chosen"));
      }
    }
  }

  /**
   * Builds "<target> on <server>". Example: Class scope with class \App\FooTest and server dev
   * gives "FooTest on dev". File and Directory scopes use the last path segment, and XML scope
   * uses the config file name. A blank server name is replaced by the bundle's "server" text.
   */
  @NotNull
  public static String generateName(@NotNull final PhpUnitRemoteRunConfiguration.Settings params) {
    String fileName;
    switch (params.getScope()) {
      case Class:
        fileName = PhpLangUtil.toShortName(StringUtil.notNullize(params.getClassName()));
        break;
      case Method:
        fileName = StringUtil.notNullize(params.getMethodName());
        break;
      case File:
      case Directory:
        fileName = PathUtil.getFileName(StringUtil.notNullize(params.getPath()));
        break;
      case XML:
        fileName = PathUtil.getFileName(StringUtil.notNullize(params.getConfigFileName()));
        break;
      // Unreachable for the five listed scopes; it trips the assertion if a new scope is added.
      default:
        assert false : "Unknown scope: " + params.getScope();
        return null;
    }
    final String serverName1 = params.getServerName();
    final String serverName = StringUtil.isEmptyOrSpaces(serverName1) ? PhpBundle.message("server") : serverName1;
    return fileName + " on " + serverName;
  }

  /**
   * Checks run in order: a non-blank path, then an existing valid non-directory file, then a file
   * under a project content root. The first failure decides the message.
   */
  public static VirtualFile getAndCheckFile(@Nullable String path, Project project) throws RuntimeConfigurationError {
    if (StringUtil.isEmptyOrSpaces(path)) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.file.name.empty", path));
    }
    // Refreshing first lets a file just created on disk pass the existence check.
    final VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByPath(path);
    if (file == null || !file.isValid() || file.isDirectory()) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.file.not.found", path));
    }
    if (!isVirtualFileUnderSourceRoot(file, project)) {
      throw new RuntimeConfigurationError(PhpBundle.message("file.not.in.project", path));
    }
    return file;
  }

  /**
   * Same order as getAndCheckFile, but it requires a directory and then at least one indexed PHP
   * file inside it.
   */
  public static VirtualFile getAndCheckDirectory(@Nullable String path, Project project) throws RuntimeConfigurationError {
    if (StringUtil.isEmptyOrSpaces(path)) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.directory.name.empty", path));
    }
    final VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByPath(path);
    if (file == null || !file.isValid() || !file.isDirectory()) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.directory.not.found", path));
    }
    if (!isVirtualFileUnderSourceRoot(file, project)) {
      throw new RuntimeConfigurationError(PhpBundle.message("directory.not.in.project", path));
    }
    if (!checkDirectoryContainsPhpFiles(file, project)) {
      throw new RuntimeConfigurationError(PhpBundle.message("directory.contains.no.php.files", path));
    }
    return file;
  }

  /**
   * The class must resolve to exactly one class in testFile, and it must pass isTestClass with
   * suite classes allowed.
   */
  public static PhpClass getAndCheckClass(@Nullable String className, VirtualFile testFile, Project project)
    throws RuntimeConfigurationError {
    if (StringUtil.isEmptyOrSpaces(className)) {
      throw new RuntimeConfigurationError(PhpBundle.message("test.class.is.empty"));
    }
    final PhpClass testClass = findUniqueClassByName(className, testFile, project);
    if (!isTestClass(testClass, true)) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.not.test.class.or.suite", testClass.getName()));
    }
    return testClass;
  }

  /**
   * The method is looked up on the class by name and must then pass isTestMethod, so an existing
   * protected helper is rejected with its own message.
   */
  public static Method getAndCheckMethod(@Nullable final String methodName, final PhpClass testClass) throws RuntimeConfigurationError {
    if (StringUtil.isEmptyOrSpaces(methodName)) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.method.name.empty"));
    }
    final Method method = testClass.findMethodByName(methodName);
    if (method == null) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.method.not.found", methodName, testClass.getName()));
    }
    if (!isTestMethod(method)) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.not.test.method", methodName, testClass.getName()));
    }
    return method;
  }

  /**
   * An empty result, or a single null entry, means not found. More than one class of that name in
   * the same file is rejected as a duplicate rather than picking one.
   */
  public static PhpClass findUniqueClassByName(String name, VirtualFile file, Project project)
    throws RuntimeConfigurationError {
    final Collection<PhpClass> classes = findClassesByNameInFile(name, file, project);

    if (classes.isEmpty() || classes.size() == 1 && classes.iterator().next() == null) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.class.not.found", name));
    }

    if (classes.size() > 1) {
      throw new RuntimeConfigurationError(PhpBundle.message("php.class.duplicate", name));
    }

    return classes.iterator().next();
  }


  /**
   * Null, abstract and interface classes are rejected. With allowSuite true, a public static
   * non-abstract "suite" method is enough. Otherwise the class hierarchy must reach PHPUnit's test
   * case base.
   */
  public static boolean isTestClass(@Nullable final PhpClass phpClass, boolean allowSuite) {
    if (phpClass == null) return false;

    if (phpClass.isAbstract() || phpClass.isInterface())
      return false;

    if (allowSuite) {
      final Collection<Method> methods = phpClass.getMethods();
      for (Method method : methods) {
        if (isSuiteMethod(method)) return true;
      }
    }

    // A class of the hierarchy extends PHPUnit's test case base, the namespaced one or the legacy one, as for a local run.
    return PhpUnitUtil.extendsRootTestClass(phpClass);
  }

  /**
   * Shared precondition for test and suite methods: public and not abstract.
   */
  private static boolean canBeTestMethod(@NotNull final Method method) {
    return !method.isAbstract() && method.getModifier().isPublic();
  }

  private static boolean isSuiteMethod(@NotNull final Method method) {
    return PHPUNIT_SUITE_METHOD.equals(method.getName()) && canBeTestMethod(method) && method.getModifier().isStatic();
  }

  public static boolean isTestMethod(@NotNull final Method method) {
    final String name = method.getName();
    if (name == null || !canBeTestMethod(method)) return false;

    if (name.startsWith(PHPUNIT_TEST_METHOD_PREFIX) && canBeTestMethod(method) || isSuiteMethod(method)) {
      return true;
    }
    else {
      // Reached only for public non-abstract methods whose name does not start with "test", so the
      // doc tag is what decides.
      final PhpDocComment docComment = method.getDocComment();
      if (docComment != null) {
        if (docComment.getTagElementsByName(PHPUNIT_TEST_METHOD_ANNOTATION).length > 0) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Uses content roots of the project file index; a null file or a file outside every content root
   * gives false.
   */
  public static boolean isVirtualFileUnderSourceRoot(final VirtualFile virtualFile, Project project) {
    final ProjectFileIndex index = ProjectRootManager.getInstance(project).getFileIndex();

    if (virtualFile != null && index.getContentRootForFile(virtualFile) != null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Unlike getAndCheckClass, the containing class does not qualify through a suite method here.
   */
  public static boolean checkMethod(@NotNull final Method method) {
    return isTestClass(method.getContainingClass(), false) && isTestMethod(method);
  }

  /**
   * Counts PHP files in the directory, searched recursively, within its module's content and
   * dependencies. Example: a directory holding only XML files gives 0 and false. A directory
   * outside every module gives false without searching.
   */
  private static boolean checkDirectoryContainsPhpFiles(VirtualFile directory, Project project) {
    Module module = ProjectRootManager.getInstance(project).getFileIndex().getModuleForFile(directory);
    if (module != null) {
      final GlobalSearchScope scope =
        module.getModuleContentWithDependenciesScope().intersectWith(GlobalSearchScopes.directoryScope(project, directory, true));
      final int numberOfPhpFiles = FileTypeIndex.getFiles(PhpFileType.INSTANCE, scope).size();
      return numberOfPhpFiles > 0;
    }
    return false;
  }

  /**
   * Same two checks as getAndCheckDirectory, in the same order, returning false instead of
   * throwing.
   */
  public static boolean checkDirectory(VirtualFile directory, Project project) {
    if (!isVirtualFileUnderSourceRoot(directory, project)) {
      return false;
    }
    return checkDirectoryContainsPhpFiles(directory, project);
  }

  /**
   * Restricting the index lookup to one file's scope is what lets findUniqueClassByName treat
   * duplicates as being in the same file.
   */
  public static Collection<PhpClass> findClassesByNameInFile(String name, VirtualFile file, Project project) {
    final GlobalSearchScope scope = GlobalSearchScope.fileScope(project, file);
    return PhpIndex.getInstance(project).getClassesByNameInScope(name, scope);
  }

  /**
   * Loads the launcher template from the classpath through the class loader of
   * PhpUnitLocalRunConfiguration and fills only the first separator placeholder. A missing or
   * unreadable resource becomes a RuntimeException.
   */
  public static String getLauncherText() {
    try {
      final String initialText = ResourceUtil.loadText(PhpUnitLocalRunConfiguration.class.getResource("/scripts/phpunit-launcher.php"));
      // replaceFirst reads backslashes in the replacement as escapes, so the four-backslash string
      // becomes two. Example: on Windows this gives two backslash characters, the same as
      // getRemoteLauncherText's literal replace; elsewhere it gives a slash.
      return initialText.replaceFirst("\\Q/*system_delimiter*/\\E", File.separator.replace("\\", "\\\\\\\\"));
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Walks the whole PSI tree of the file and collects classes in document order, including classes
   * nested inside other statements. A file with no classes gives an empty list.
   */
  @NotNull
  public static List<PhpClass> getAllPhpClassesInFile(@NotNull final com.jetbrains.php.lang.psi.PhpFile phpFile) {
    final List<PhpClass> classes = new java.util.LinkedList<PhpClass>();
    phpFile.accept(new com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpClass(final PhpClass clazz) {
        classes.add(clazz);
      }
    });
    return classes;
  }
}
