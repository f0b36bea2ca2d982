/*
 * Runs PHPUnit tests on a deployment server and streams the results into a process handler.
 * getInstance picks a subclass by whether the server needs file transfer. runTests builds GET
 * query parameters from the run settings, makes the test handler's start follow the debugger's
 * start, and hands off to executeScriptOnServer. On a pooled thread that method uploads files
 * through the subclass hook, requests the launcher script over HTTP and relays each response line.
 * It then waits for any debugger, runs the subclass cleanup and detaches the test handler.
 * Subclasses decide where the launcher lives, how files get there and what is removed afterwards.
 */
package com.jetbrains.php.run.deploymentAware.phpunit;

import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.ResourceUtil;
import com.intellij.util.containers.HashMap;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.phpunit.PhpUnitLocalRunConfiguration;
import com.jetbrains.php.run.filters.PhpUnitFilter;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses must implement chooseLauncherDirectory, uploadFiles and cleanup; instances come from
 * getInstance, since the constructor is protected.
 */
public abstract class PhpUnitOnServerRunner {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.run.deploymentAware.phpunit.PhpUnitOnServerRunner");
  /**
   * Launcher script name, joined to the web path of the launcher directory to form the request
   * URL.
   */
  protected static final String SCRIPT_FILE = "_intellij_phpunit_launcher.php";
  /**
   * Query parameter keys; the protected ones are visible to subclasses, which receive the same
   * query map in uploadFiles.
   */
  private static final String PARAMETER_MODE = "mode";
  private static final String PARAMETER_CLASS = "class";
  private static final String PARAMETER_METHOD = "method";
  protected static final String PARAMETER_FILE = "file";
  protected static final String PARAMETER_CONFIGURATION = "config";
  protected static final String PARAMETER_DIRECTORY = "dir";
  protected static final String PARAMETER_GROUPS = "groups";
  protected static final String PARAMETER_EXCLUDE_GROUPS = "exclude_groups";
  protected static final String PARAMETER_OPTIONS = "options";
  /**
   * Values for the "mode" key, one per test scope; the XML scope sends no mode at all.
   */
  private static final String MODE_CLASS = "c";
  private static final String MODE_METHOD = "m";
  private static final String MODE_FILE = "f";
  private static final String MODE_DIRECTORY = "d";
  /**
   * Passed to HttpClientParams.setConnectionManagerTimeout, which takes milliseconds, so 30
   * seconds.
   */
  private static final int RUN_HTTP_RESPONSE_TIMEOUT = 30000;
  // run parameters
  protected PhpUnitRemoteRunConfiguration.Settings mySettings;
  protected WebServerConfig myServer;

  /**
   * Stores the run settings and the server that has already been resolved; executeScriptOnServer
   * reads both later on a worker thread.
   */
  protected PhpUnitOnServerRunner(@NotNull PhpUnitRemoteRunConfiguration.Settings parameters, @NotNull WebServerConfig server) {
    this.mySettings = parameters;
    this.myServer = server;
  }

  /**
   * Resolves the server from the settings' server id; a server that needs transfer gets the remote
   * runner, and any other server gets the local runner.
   */
  public static PhpUnitOnServerRunner getInstance(@NotNull final PhpUnitRemoteRunConfiguration.Settings runnerParameters) {
    final WebServerConfig server = WebServersConfigManager.getInstance().findServer(runnerParameters.getServerId());
    LOG.assertTrue(server != null, "Can not find deployment server with id=" + runnerParameters.getServerId());
    if (server.needsTransfer()) {
      return new PhpUnitOnServerRemoteRunner(runnerParameters, server);
    }
    return new PhpUnitOnServerLocalRunner(runnerParameters, server);
  }

  /**
   *
   * @param project
   *  the current project in which the test case is executing
   * @param runTestsProcessHandler
   *  this handler receives the test output
   * @param debugProcessHandler
   *  this handler represents the debugger process. Should be <code>null</code> if no debugging is required.
   * @param additionalQueryParameters
   *  additional query parameters to launch tests with.
   */
  public void runTests(@NotNull final Project project,
                       @NotNull final ProcessHandler runTestsProcessHandler,
                       @Nullable final ProcessHandler debugProcessHandler,
                       @NotNull final Map<String, String> additionalQueryParameters) {
    // Refreshes the local file system so a test path created just before the run is found.
    VirtualFile testsRoot = LocalFileSystem.getInstance().refreshAndFindFileByPath(mySettings.getPath());
    LOG.assertTrue(testsRoot != null, "Can not find local test directory: " + mySettings.getPath());
    final String configFileName = PhpUnitRemoteUtil.getPhpUnitConfigurationFile(project, mySettings);
    // An empty config name yields a null config file, so no "config" parameter is sent, and the
    // XML scope assertion fails.
    final VirtualFile configFile = StringUtil.isEmpty(configFileName) ? null : LocalFileSystem.getInstance().refreshAndFindFileByPath(configFileName);

    // Entries from additionalQueryParameters are added last, so they replace any same-named
    // entries built from the settings.
    Map<String, String> queryParameters = createGetQueryParameters(mySettings, configFile);
    queryParameters.putAll(additionalQueryParameters);

    // When debugging, the test handler reports its start only once the debug process has started,
    // so test output follows debugger startup.
    if (debugProcessHandler != null) {
      debugProcessHandler.addProcessListener(new ProcessAdapter() {
        public void startNotified(ProcessEvent event) {
          runTestsProcessHandler.startNotify();
        }
      });
    }

    // Returns at once; the upload, the request and the cleanup all run later on a pooled thread.
    executeScriptOnServer(testsRoot, configFile, runTestsProcessHandler, debugProcessHandler, project, queryParameters, RUN_HTTP_RESPONSE_TIMEOUT);
  }

  @NotNull
  private static Map<String, String> createGetQueryParameters(@NotNull final PhpUnitRemoteRunConfiguration.Settings settings,
                                                              @Nullable final VirtualFile configFile) {
    final Map<String, String> parameters = new HashMap<String, String>();

    // If the test path cannot be found, the map is returned empty: no mode, file, config, dir or
    // options entries.
    VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByPath(settings.getPath());
    if (file == null) {
      return parameters;
    }
    // The local path is sent as the "file" value for every scope except XML.
    final String name = file.getPath();

    // The scope selects the mode and its entries; for example, Method scope gives mode=m,
    // file=<path>, class=<method class name>, method=<method name>.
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
      // XML scope relies on a config file and uses its parent directory as "dir".
      case XML:
        LOG.assertTrue(configFile != null && configFile.getParent().isDirectory(), "Configuration file is not specified or invalid");
        parameters.put(PARAMETER_DIRECTORY, configFile.getParent().getPath());
        break;
    }

    // Any resolved config file is sent as "config" for every scope, not only XML.
    final String configFileName = configFile == null ? null : configFile.getPath();
    if (StringUtil.isNotEmpty(configFileName)) {
      parameters.put(PARAMETER_CONFIGURATION, configFileName);
    }

    // A non-empty working directory is put after the scope entries, so it replaces the XML scope's
    // "dir": with config /a/b/phpunit.xml and working directory /w, dir ends up as /w.
    final String workingDirectory = settings.getCommandLineSettings().getWorkingDirectory();
    if (StringUtil.isNotEmpty(workingDirectory)) {
      parameters.put(PARAMETER_DIRECTORY, workingDirectory);
    }

    final String options = settings.getTestRunnerOptions();
    if (StringUtil.isNotEmpty(options)) {
      parameters.put(PARAMETER_OPTIONS, options);
    }

    return parameters;
  }

  /**
   * Collects included and excluded groups as multi-valued entries; empty sets add no key, and the
   * caller uses this map only when groups are enabled in the settings.
   */
  private static MultiMap<String, String> getGroupParameters(@NotNull final PhpUnitRemoteRunConfiguration.Settings settings) {
    final MultiMap<String, String> parameters = new MultiMap<String, String>();

    final Set<String> groups = settings.getIncludedGroups();
    if (!groups.isEmpty()) {
      parameters.put(PARAMETER_GROUPS, groups);
    }

    final Set<String> excludedGroups = settings.getExcludedGroups();
    if (!excludedGroups.isEmpty()) {
      parameters.put(PARAMETER_EXCLUDE_GROUPS, excludedGroups);
    }

    return parameters;
  }

  private void executeScriptOnServer(@NotNull final VirtualFile testsRoot,
                                     @Nullable final VirtualFile configFile,
                                     @NotNull final ProcessHandler runTestsProcessHandler,
                                     @Nullable final ProcessHandler debugProcessHandler,
                                     @NotNull final Project project,
                                     @NotNull final Map<String, String> queryParameters,
                                     final int httpTimeout) {
    // Saves open editors first so that the upload step reads current file contents from disk.
    FileDocumentManager.getInstance().saveAllDocuments();
    ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {

      public void run() {
        try {
          // A file-scoped run uses the file's parent directory as the tests directory.
          VirtualFile testsDir = testsRoot.isDirectory() ? testsRoot : testsRoot.getParent();
          // Works on a clone, so turning off overwrite-all and turning on stop-on-first-error does
          // not change the project's publish settings.
          PublishConfig publishConfig = PublishConfig.getInstance(project).clone();
          publishConfig.setOverwriteAll(false);
          publishConfig.setStopOnFirstError(true);
          // The local launcher directory chosen by the subclass is later mapped to a web path to
          // build the URL.
          String local = chooseLauncherDirectory(publishConfig, testsDir);

          if (LOG.isDebugEnabled()) {
            LOG.debug("Uploading test files in " + local);
          }

          // If the upload fails or the run was stopped, the handler is detached and the method
          // returns before any HTTP request or cleanup.
          final boolean result = uploadFiles(project, publishConfig, runTestsProcessHandler, queryParameters, testsRoot, configFile);
          if (!result || isTerminated()) {
            runTestsProcessHandler.detachProcess();
            return;
          }

          runTestsProcessHandler
              .notifyTextAvailable(PhpBundle.message("executing.tests") + '\n', ProcessOutputTypes.SYSTEM);
          // Maps the local launcher directory to a server URL through the publish configuration;
          // without a web mapping, the assertion reports it.
          String rootWebPath = publishConfig.mapToWebPath(local, myServer);
          LOG.assertTrue(rootWebPath != null, "no valid web mapping for " + local);
          String agentPath = DeploymentPathUtils.joinWebPath(rootWebPath, SCRIPT_FILE);
          BufferedReader reader = null;
          HttpClient httpClient = new HttpClient();

          // The group query is appended to the URL that already holds the main query, and only
          // when groups are enabled in the settings.
          String url = PhpDebugUtil.joinUrl(agentPath, PhpDebugUtil.getQuery(queryParameters));
          if (mySettings.getIsGroupsUsed()) {
            url = PhpDebugUtil.joinUrl(url, PhpDebugUtil.getQuery(getGroupParameters(mySettings)));
          }

          if (LOG.isDebugEnabled()) {
            LOG.debug("Retrieve test results by: " + url);
          }
          HttpMethod httpMethod = new GetMethod(url);

          HttpClientParams httpClientParams = new HttpClientParams();
          httpClientParams.setConnectionManagerTimeout(httpTimeout);
          httpClient.setParams(httpClientParams);

          try {
            // A non-200 status is reported to the console, but the response body is still read and
            // relayed.
            int statusCode = httpClient.executeMethod(httpMethod);
            if (statusCode != HttpStatus.SC_OK) {
              if (LOG.isDebugEnabled()) {
                LOG.debug("Http request failed: " + httpMethod.getStatusLine());
              }
              runTestsProcessHandler
                  .notifyTextAvailable("Http request failed: " + httpMethod.getStatusLine() + '\n',
                                       ProcessOutputTypes.SYSTEM);
            }

            String line;
            reader = new BufferedReader(new InputStreamReader(httpMethod.getResponseBodyAsStream()));

            // Blank or whitespace-only lines are dropped; every other line goes to the console as
            // SYSTEM output.
            while ((line = reader.readLine()) != null) {
              if (!StringUtil.isEmptyOrSpaces(line)) {
                if (LOG.isDebugEnabled()) {
                  LOG.debug("PHPUnit: " + line);
                }
                // Lines starting with "##" are passed through PhpUnitFilter.pretify before output;
                // all other lines are passed on unchanged.
                if (!line.startsWith("##")) { //it is usual output
                  runTestsProcessHandler.notifyTextAvailable(line + '\n', ProcessOutputTypes.SYSTEM);
                }
                else {
                  runTestsProcessHandler.notifyTextAvailable(PhpUnitFilter.pretify(line) + '\n', ProcessOutputTypes.SYSTEM);
                }
              }
            }
          }
          catch (IOException e) {
            // An I/O failure is logged and reported with the agent path; the run still goes on to
            // wait for the debugger and to clean up.
            LOG.warn(e);
            runTestsProcessHandler
                .notifyTextAvailable("Failed to retrieve test results from the server at " + agentPath + '\n',
                                     ProcessOutputTypes.SYSTEM);
          }
          finally {
            // The HTTP connection is released before the reader is closed, and errors from closing
            // the reader are ignored.
            httpMethod.releaseConnection();
            if (reader != null) {
              try {
                reader.close();
              }
              catch (IOException e) {
                // ignore
              }
            }
          }
          // Cleanup runs only after the debug process has finished.
          if (debugProcessHandler != null) {
            debugProcessHandler.waitFor();
          }
          if (LOG.isDebugEnabled()) {
            LOG.debug("Cleaning up");
          }
          cleanup(project, publishConfig, runTestsProcessHandler);
        }
        finally {
          // Detaches the test handler on every path, including unexpected exceptions; on the early
          // return it is also detached once before.
          runTestsProcessHandler.detachProcess();
        }
      }

      // While a debugger is attached this always reports false, so only the upload result can stop
      // a debug run before the request.
      private boolean isTerminated() {
        if (debugProcessHandler != null) {
          return false;
        }
        return runTestsProcessHandler.isProcessTerminating() || runTestsProcessHandler.isProcessTerminated();
      }
    });
  }

  /**
   * Returns the local directory from which the launcher is served.
   */
  protected abstract String chooseLauncherDirectory(@NotNull PublishConfig publishConfig, @NotNull VirtualFile testsDir);

  /**
   * Returns false to stop the run before the request.
   */
  protected abstract boolean uploadFiles(@NotNull Project project,
                                         @NotNull PublishConfig publishConfig,
                                         @NotNull ProcessHandler runTestsProcessHandler,
                                         @NotNull Map<String, String> queryParameters,
                                         @NotNull VirtualFile testsRoot,
                                         @Nullable VirtualFile configFile);

  /**
   * Runs after the results are read and any debugger has finished.
   */
  protected abstract void cleanup(@NotNull Project project,
                                         @NotNull PublishConfig publishConfig,
                                         @NotNull ProcessHandler runTestsProcessHandler);

  /**
   * Loads the launcher script text from a classpath resource and rethrows any read failure
   * unchecked.
   */
  public static String getLauncherText() {
    try {
      return ResourceUtil.loadText(PhpUnitLocalRunConfiguration.class.getResource("/scripts/phpunit-remote.php"));
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
