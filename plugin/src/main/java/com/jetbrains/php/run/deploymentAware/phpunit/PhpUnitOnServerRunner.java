/*
 * Runs PHPUnit tests on a deployment server and streams their output into an IDE process handler.
 * getInstance picks a subclass by whether the server needs file transfer, and subclasses supply
 * the upload, launcher-directory and cleanup steps. runTests builds the launcher's query
 * parameters from the run settings and hands off to executeScriptOnServer. That method works on a
 * pooled thread: it saves documents, uploads files, calls the launcher script over HTTP and relays
 * each response line. It then waits for any debug session, cleans up and finally detaches the test
 * process handler.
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
import com.intellij.util.PathUtil;
import com.intellij.util.ResourceUtil;
import com.intellij.util.containers.HashMap;
import com.intellij.util.containers.MultiMap;
import com.intellij.util.io.HttpRequests;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.phpunit.PhpUnitLocalRunConfiguration;
import com.jetbrains.php.phpunit.PhpUnitSettings;
import com.jetbrains.php.phpunit.PhpUnitSettingsManager;
import com.jetbrains.php.run.filters.PhpUnitFilter;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses fill in three hooks, called in this order from the pooled thread:
 * chooseLauncherDirectory, then uploadFiles, then cleanup.
 */
public abstract class PhpUnitOnServerRunner {
  private static final Logger LOG = Logger.getInstance(PhpUnitOnServerRunner.class.getName());
  /**
   * This name is joined to the web path of the launcher directory to form the URL that
   * executeScriptOnServer requests.
   */
  protected static final String SCRIPT_FILE = "_intellij_phpunit_launcher.php";

  /**
   * Query parameter names placed in the launcher URL; the protected ones are also visible to
   * subclasses.
   */
  private static final String PARAMETER_LOAD_MODE = "load_mode";
  private static final String PARAMETER_LOAD_PATH = "load_path";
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
   * Values of PARAMETER_MODE, one for each of the Class, Method, File and Directory scopes; XML
   * scope sends no mode.
   */
  private static final String MODE_CLASS = "c";
  private static final String MODE_METHOD = "m";
  private static final String MODE_FILE = "f";
  private static final String MODE_DIRECTORY = "d";

  /**
   * Values of PARAMETER_LOAD_MODE, chosen from the PHPUnit load method in
   * fillPhpUnitConfigurationSettings.
   */
  private static final String LOAD_MODE_LOADER = "l";
  private static final String LOAD_MODE_PHAR = "p";
  private static final String LOAD_MODE_INCLUDE = "i";
  /**
   * Thirty seconds in milliseconds, used only as the connect timeout; the read timeout is set to 0
   * so that a long test run is not cut off.
   */
  private static final int RUN_HTTP_RESPONSE_TIMEOUT = 30 * 1000;

  /**
   * Both fields are set once by the constructor and read by the pooled-thread code and by
   * subclasses.
   */
  protected PhpUnitRemoteRunConfiguration.Settings mySettings;
  protected WebServerConfig myServer;

  protected PhpUnitOnServerRunner(@NotNull PhpUnitRemoteRunConfiguration.Settings parameters, @NotNull WebServerConfig server) {
    mySettings = parameters;
    myServer = server;
  }

  /**
   * The server is looked up by the id stored in the settings. A server that needs transfer gets
   * the remote runner; any other server gets the local runner.
   */
  public static PhpUnitOnServerRunner getInstance(@NotNull PhpUnitRemoteRunConfiguration.Settings runnerParameters, @Nullable Project project) {
    WebServerConfig server = WebServersConfigManager.getInstance(project).findServer(runnerParameters.getServerId());
    LOG.assertTrue(server != null, "Can not find deployment server with id=" + runnerParameters.getServerId());
    if (server.needsTransfer()) {
      return new PhpUnitOnServerRemoteRunner(runnerParameters, server);
    }
    return new PhpUnitOnServerLocalRunner(runnerParameters, server);
  }

  public void runTests(@NotNull Project project,
                       @NotNull ProcessHandler runTestsProcessHandler,
                       @Nullable ProcessHandler debugProcessHandler,
                       @NotNull Map<String, String> additionalQueryParameters) {
    // Refreshing before the lookup lets a test path created since the last VFS sync still be
    // found.
    VirtualFile testsRoot = LocalFileSystem.getInstance().refreshAndFindFileByPath(mySettings.getPath());
    LOG.assertTrue(testsRoot != null, "Can not find local test directory: " + mySettings.getPath());
    PhpUnitConfigurationFile configuration = PhpUnitConfigurationFile.findByRunConfiguration(project, mySettings);
    Map<String, String> queryParameters = createGetQueryParameters(project, mySettings, configuration);
    // Added after the computed entries, so a caller-supplied value replaces a computed one with
    // the same key.
    queryParameters.putAll(additionalQueryParameters);

    // When debugging, the test handler reports start only once the debug handler starts, so test
    // output follows the debug session.
    if (debugProcessHandler != null) {
      // start the tests handler together with the debug session
      debugProcessHandler.addProcessListener(new ProcessAdapter() {
        @Override
        public void startNotified(ProcessEvent event) {
          runTestsProcessHandler.startNotify();
        }
      });
    }
    // Stays null when no configuration file was resolved for the run settings.
    VirtualFile configFile = configuration == null ? null : configuration.getFile(false);
    executeScriptOnServer(testsRoot, configFile, runTestsProcessHandler, debugProcessHandler, project, queryParameters, RUN_HTTP_RESPONSE_TIMEOUT);
  }

  @NotNull
  private static Map<String, String> createGetQueryParameters(@NotNull Project project,
                                                              @NotNull PhpUnitRemoteRunConfiguration.Settings settings,
                                                              @Nullable PhpUnitConfigurationFile configuration) {
    // If the test path cannot be found, the map is returned empty, so neither mode nor load mode
    // is sent.
    Map<String, String> parameters = new HashMap<String, String>();
    final VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByPath(settings.getPath());
    if (file == null) {
      return parameters;
    }
    // PHPUnit settings are looked up under a name built from the server name; a null server name
    // gives just "Server: ".
    String settingsName = "Server: " + StringUtil.notNullize(settings.getServerName());
    PhpUnitSettings phpUnitSettings = PhpUnitSettingsManager.getInstance(project).getSettingsByName(settingsName);
    String name = file.getPath();
    // Each scope sets the mode and the names it needs. For example, Method scope with class Foo
    // and method testBar gives mode=m, file=<path>, class=Foo, method=testBar.
    switch (settings.getScope()) {
      case Class:
        parameters.put(PARAMETER_MODE, MODE_CLASS);
        parameters.put(PARAMETER_FILE, name);
        parameters.put(PARAMETER_CLASS, settings.getClassName());
        break;
      case Directory:
        parameters.put(PARAMETER_MODE, MODE_DIRECTORY);
        parameters.put(PARAMETER_FILE, name);
        break;
      case File:
        parameters.put(PARAMETER_MODE, MODE_FILE);
        parameters.put(PARAMETER_FILE, name);
        break;
      case Method:
        parameters.put(PARAMETER_MODE, MODE_METHOD);
        parameters.put(PARAMETER_FILE, name);
        parameters.put(PARAMETER_CLASS, settings.getMethodClassName());
        parameters.put(PARAMETER_METHOD, settings.getMethodName());
        break;
      // Uses the folder holding the configuration file as dir; for /a/b/phpunit.xml this is /a/b.
      // A non-empty working directory set further down replaces it.
      case XML:
        LOG.assertTrue(configuration != null && StringUtil.isNotEmpty(configuration.getPath()), "Configuration file is not specified or invalid");
        parameters.put(PARAMETER_DIRECTORY, PathUtil.getParentPath(configuration.getPath()));
        break;
    }
    if (configuration != null) {
      // The configuration path is sent only when validate returns an empty or null message,
      // meaning it found no problem.
      if (StringUtil.isEmpty(configuration.validate())) {
        parameters.put(PARAMETER_CONFIGURATION, configuration.getPath());
      }
    }

    // Applied after the scope switch, so a working directory overrides the dir chosen for XML
    // scope.
    String workingDirectory = settings.getCommandLineSettings().getWorkingDirectory();
    if (StringUtil.isNotEmpty(workingDirectory)) {
      parameters.put(PARAMETER_DIRECTORY, workingDirectory);
    }

    String options = settings.getTestRunnerOptions();
    if (StringUtil.isNotEmpty(options)) {
      parameters.put(PARAMETER_OPTIONS, options);
    }
    fillPhpUnitConfigurationSettings(phpUnitSettings, parameters);
    return parameters;
  }

  /**
   * Null settings fall back to include-path loading. The custom loader and PHAR modes add
   * load_path only when their path is non-empty.
   */
  private static void fillPhpUnitConfigurationSettings(@Nullable PhpUnitSettings phpUnitConfiguration, @NotNull Map<String, String> parameters) {
      if (phpUnitConfiguration == null) {
        parameters.put(PARAMETER_LOAD_MODE, LOAD_MODE_INCLUDE);
      }
      else {
        switch (phpUnitConfiguration.getLoadMethod()) {
          case INCLUDE_PATH:
            parameters.put(PARAMETER_LOAD_MODE, LOAD_MODE_INCLUDE);
            break;
          case CUSTOM_LOADER:
            parameters.put(PARAMETER_LOAD_MODE, LOAD_MODE_LOADER);
            String path = phpUnitConfiguration.getCustomLoaderPath();
            if (StringUtil.isNotEmpty(path)) {
              parameters.put(PARAMETER_LOAD_PATH, path);
            }
            break;
          case PHPUNIT_PHAR:
            parameters.put(PARAMETER_LOAD_MODE, LOAD_MODE_PHAR);
            path = phpUnitConfiguration.getPhpUnitPharPath();
            if (StringUtil.isNotEmpty(path)) {
              parameters.put(PARAMETER_LOAD_PATH, path);
            }
            break;
        }
      }
    }

  /**
   * A MultiMap lets one key carry every group name. A key is left out when its set is empty.
   */
  private static MultiMap<String, String> getGroupParameters(@NotNull PhpUnitRemoteRunConfiguration.Settings settings) {
    MultiMap<String, String> parameters = new MultiMap<String, String>();
    Set<String> groups = settings.getIncludedGroups();
    if (!groups.isEmpty()) {
      parameters.put(PARAMETER_GROUPS, groups);
    }
    Set<String> excludedGroups = settings.getExcludedGroups();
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
    // Editor changes are written to disk first so the uploaded files match what the user sees.
    FileDocumentManager.getInstance().saveAllDocuments();
    // Uploading and the HTTP call block, so they run off the calling thread.
    ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
      @Override
      public void run() {
        try {
          // A file scope is served from its parent folder.
          VirtualFile testsDir = testsRoot.isDirectory() ? testsRoot : testsRoot.getParent();
          // The project's publish settings are cloned so that changing the overwrite and
          // stop-on-error flags affects only this upload.
          PublishConfig publishConfig = PublishConfig.getInstance(project).clone();
          publishConfig.setOverwriteAll(false);
          publishConfig.setStopOnFirstError(true);
          String local = chooseLauncherDirectory(publishConfig, testsDir);
          if (LOG.isDebugEnabled()) {
            LOG.debug("Uploading test files in " + local);
          }
          boolean result = uploadFiles(project, publishConfig, runTestsProcessHandler, queryParameters, testsRoot, configFile);
          // Stops early when the upload reports failure or the user has stopped the run; the
          // finally block detaches again.
          if (!result || isTerminated()) {
            runTestsProcessHandler.detachProcess();
            return;
          }

          runTestsProcessHandler.notifyTextAvailable(PhpBundle.message("executing.tests") + "\n", ProcessOutputTypes.SYSTEM);
          // Maps the local launcher directory to its web path on the server, then appends
          // SCRIPT_FILE and the encoded query.
          String rootWebPath = publishConfig.mapToWebPath(local, myServer);
          LOG.assertTrue(rootWebPath != null, "no valid web mapping for " + local);
          String agentPath = DeploymentPathUtils.joinWebPath(rootWebPath, SCRIPT_FILE);
          String url = PhpDebugUtil.joinUrl(agentPath, PhpDebugUtil.getQuery(queryParameters));

          // Group filters go in a second query appended to the URL, only when the settings say
          // groups are used.
          if (mySettings.getIsGroupsUsed()) {
            url = PhpDebugUtil.joinUrl(url, PhpDebugUtil.getQuery(getGroupParameters(mySettings)));
          }

          if (LOG.isDebugEnabled()) {
            LOG.debug("Retrieve test results by: " + url);
          }

          try {
            // The response is read line by line as it arrives, so results appear while the tests
            // are still running.
            HttpRequests.request(url).connectTimeout(httpTimeout).readTimeout(0).connect(new HttpRequests.RequestProcessor<Void>() {
              @Override
              public Void process(@NotNull HttpRequests.Request request) throws IOException {
                BufferedReader reader = request.getReader();
                String line;
                while ((line = reader.readLine()) != null) {
                  // Blank lines are dropped. Each other line is XML-unescaped, and lines starting
                  // with "##" are first passed through PhpUnitFilter.pretify; all are shown as
                  // system output.
                  if (!StringUtil.isEmptyOrSpaces(line)) {
                    // text is escaped by deployment scripts
                    line = StringUtil.unescapeXml(line);
                    if (LOG.isDebugEnabled()) {
                      LOG.debug("PHPUnit: " + line);
                    }
                    if (!line.startsWith("##")) {
                      runTestsProcessHandler.notifyTextAvailable(line + "\n", ProcessOutputTypes.SYSTEM);
                    }
                    else {
                      runTestsProcessHandler.notifyTextAvailable(PhpUnitFilter.pretify(line) + "\n", ProcessOutputTypes.SYSTEM);
                    }
                  }
                }
                return null;
              }
            });
          }
          catch (HttpRequests.HttpStatusException e) {
            // An HTTP error status is reported in the test console with the exception message
            // instead of failing the run.
            String responseMessage = e.getMessage();
            if (LOG.isDebugEnabled()) {
              LOG.debug("Http request failed: " + responseMessage);
            }
            runTestsProcessHandler.notifyTextAvailable("Http request failed: " + responseMessage + "\n", ProcessOutputTypes.SYSTEM);
          }
          catch (IOException e) {
            // Other I/O failures are logged and reported together with the launcher path that was
            // requested.
            LOG.warn(e);
            runTestsProcessHandler
              .notifyTextAvailable("Failed to retrieve test results from the server at " + agentPath + "\n", ProcessOutputTypes.SYSTEM);
          }


          // Waiting for the debug session keeps cleanup from running while the debugger may still
          // be attached to the script.
          if (debugProcessHandler != null) {
            debugProcessHandler.waitFor();
          }

          if (LOG.isDebugEnabled()) {
            LOG.debug("Cleaning up");
          }
          cleanup(project, publishConfig, runTestsProcessHandler);
        }
        finally {
          // Detaching here ends the test process whether the code above returned early, finished
          // or threw.
          runTestsProcessHandler.detachProcess();
        }
      }

      // Returns false whenever a debug handler exists, so a stop request is checked after upload
      // only in non-debug runs.
      private boolean isTerminated() {
        if (debugProcessHandler != null) {
          return false;
        }
        return runTestsProcessHandler.isProcessTerminating() || runTestsProcessHandler.isProcessTerminated();
      }
    });
  }


  // returns the local directory the launcher script is served from
  protected abstract String chooseLauncherDirectory(@NotNull PublishConfig config, @NotNull VirtualFile testsRoot);

  /**
   * Returning false makes executeScriptOnServer skip the HTTP call and cleanup and just detach.
   */
  protected abstract boolean uploadFiles(@NotNull Project project,
                                         @NotNull PublishConfig publishConfig,
                                         @NotNull ProcessHandler runTestsProcessHandler,
                                         @NotNull Map<String, String> queryParameters,
                                         @NotNull VirtualFile testsRoot,
                                         @Nullable VirtualFile configFile);

  /**
   * Called after the results are read and, when debugging, after the debug session ends.
   */
  protected abstract void cleanup(@NotNull Project project, @NotNull PublishConfig config, @NotNull ProcessHandler runTestsProcessHandler);

  /**
   * Loads the launcher script text from the plugin's resources; a read failure is rethrown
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
