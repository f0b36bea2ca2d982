/*
 * Runs PHPUnit tests on a deployment server: it builds GET query parameters from the remote run
 * settings, lets a subclass upload a launcher script and the test files, then requests the
 * launcher over HTTP and streams each response line into a process handler. getInstance picks the
 * subclass by whether the server needs transfer. runTests builds the parameters and links debug
 * start to test start, then executeScriptOnServer does upload, request and cleanup on a pooled
 * thread. Subclasses supply chooseLauncherDirectory, uploadFiles and cleanup, which are called in
 * that order. The test process handler is detached when that worker finishes.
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
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpUnitOnServerRunner {
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.run.deploymentAware.phpunit.PhpUnitOnServerRunner");

  /**
   * Launcher file name, appended to the web path mapped from the launcher directory to form the
   * request URL.
   */
  protected static final String SCRIPT_FILE = "_intellij_phpunit_launcher.php";

  /**
   * Query parameter names read by the launcher; the protected ones are also available to
   * subclasses, for example when they add their own parameters.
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
   * Values of PARAMETER_MODE, one per run scope except XML, which sends a directory instead of a
   * mode.
   */
  private static final String MODE_CLASS = "c";
  private static final String MODE_METHOD = "m";
  private static final String MODE_FILE = "f";
  private static final String MODE_DIRECTORY = "d";

  /**
   * Values of PARAMETER_LOAD_MODE; LOAD_MODE_INCLUDE is also the fallback when no PHPUnit settings
   * exist for the server.
   */
  private static final String LOAD_MODE_LOADER = "l";
  private static final String LOAD_MODE_PHAR = "p";
  private static final String LOAD_MODE_INCLUDE = "i";

  /**
   * Passed to setConnectionManagerTimeout, which takes milliseconds, so 30 seconds.
   */
  private static final int RUN_HTTP_RESPONSE_TIMEOUT = 30000;

  /**
   * Set once in the constructor and read by both the template steps here and the subclass hooks.
   */
  protected PhpUnitRemoteRunConfiguration.Settings mySettings;
  protected WebServerConfig myServer;

  protected PhpUnitOnServerRunner(@NotNull PhpUnitRemoteRunConfiguration.Settings parameters, @NotNull WebServerConfig server) {
    mySettings = parameters;
    myServer = server;
  }

  /**
   * The server id in the settings must resolve to a configured server; servers that need transfer
   * get the remote runner, all others the local runner.
   */
  public static PhpUnitOnServerRunner getInstance(@NotNull PhpUnitRemoteRunConfiguration.Settings runnerParameters) {
    WebServerConfig server = WebServersConfigManager.getInstance().findServer(runnerParameters.getServerId());
    LOG.assertTrue(server != null, "Can not find deployment server with id=" + runnerParameters.getServerId());
    if (server.needsTransfer()) {
      return new PhpUnitOnServerRemoteRunner(runnerParameters, server);
    }
    else {
      return new PhpUnitOnServerLocalRunner(runnerParameters, server);
    }
  }

  public void runTests(@NotNull final Project project,
                       @NotNull final ProcessHandler runTestsProcessHandler, @Nullable ProcessHandler debugProcessHandler,
                       @NotNull Map<String, String> additionalQueryParameters) {

    // A file path is allowed here as well as a directory; the worker later uses the parent of a
    // file as the tests directory.
    VirtualFile testsRoot = LocalFileSystem.getInstance().refreshAndFindFileByPath(mySettings.getPath());
    LOG.assertTrue(testsRoot != null, "Can not find local test directory: " + mySettings.getPath());

    final PhpUnitConfigurationFile configuration = PhpUnitConfigurationFile.findByRunConfiguration(project, mySettings);
    Map<String, String> queryParameters = createGetQueryParameters(project, mySettings, configuration);
    // Added after the computed parameters, so a caller's value replaces a computed one with the
    // same key.
    queryParameters.putAll(additionalQueryParameters);

    // When debugging, the test process is marked started only once the debug process reports its
    // own start.
    if (debugProcessHandler != null) {
      debugProcessHandler.addProcessListener(new ProcessAdapter() {
        public void startNotified(final ProcessEvent event) {
          runTestsProcessHandler.startNotify();
        }
      });
    }

    VirtualFile configFile = configuration == null ? null : configuration.getFile(false);
    executeScriptOnServer(testsRoot, configFile, runTestsProcessHandler, debugProcessHandler,
                          project, queryParameters, RUN_HTTP_RESPONSE_TIMEOUT);
  }

  /**
   * Returns an empty map when the local path no longer exists. For Method scope with path
   * /p/FooTest.php it yields mode=m, file=/p/FooTest.php, class and method, plus config, dir,
   * options and load mode where they apply.
   */
  @NotNull
  private static Map<String, String> createGetQueryParameters(@NotNull final Project project,
                                                              @NotNull final PhpUnitRemoteRunConfiguration.Settings settings,
                                                              @Nullable final PhpUnitConfigurationFile configuration) {
    final Map<String, String> parameters = new HashMap<String, String>();
    VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByPath(settings.getPath());
    if (file == null) {
      return parameters;
    }

    // PHPUnit settings are looked up by the name "Server: " plus the server name; a null server
    // name gives just "Server: ".
    final String settingsName = "Server: " + StringUtil.notNullize(settings.getServerName());
    PhpUnitSettings phpUnitSettings = PhpUnitSettingsManager.getInstance(project).getSettingsByName(settingsName);

    final String name = file.getPath();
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
      case XML:
        // XML scope requires a configuration file with a path; dir is its parent directory.
        LOG.assertTrue(configuration != null && StringUtil.isNotEmpty(configuration.getPath()), "Configuration file is not specified or invalid");
        parameters.put(PARAMETER_DIRECTORY, PathUtil.getParentPath(configuration.getPath()));
        break;
    }
    // The config path is sent only when validate returns an empty message.
    if (configuration != null && StringUtil.isEmpty(configuration.validate())) {
      parameters.put(PARAMETER_CONFIGURATION, configuration.getPath());
    }
    // A non-empty working directory replaces any dir set by the XML scope above.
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
   * With no settings, include path is used. A load path is added only for the custom loader and
   * phar methods, and only when that path is non-empty.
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
   * Builds a multi-valued map so each group becomes its own value of the key; empty sets add no
   * key, so no groups gives an empty map.
   */
  private static MultiMap<String, String> getGroupParameters(@NotNull final PhpUnitRemoteRunConfiguration.Settings settings) {
    final MultiMap<String, String> parameters = new MultiMap<String, String>();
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

  /**
   * Runs the work off the calling thread; the caller returns before upload or the HTTP request
   * happen.
   */
  private void executeScriptOnServer(@NotNull final VirtualFile testsRoot,
                                     @Nullable final VirtualFile configFile,
                                     @NotNull final ProcessHandler runTestsProcessHandler,
                                     @Nullable final ProcessHandler debugProcessHandler,
                                     @NotNull final Project project,
                                     @NotNull final Map<String, String> queryParameters,
                                     final int httpTimeout) {
    // Saves open editors first, so the files on disk that get uploaded match the editor contents.
    FileDocumentManager.getInstance().saveAllDocuments();

    ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
      public void run() {
        try {
          final VirtualFile testsDir = testsRoot.isDirectory() ? testsRoot : testsRoot.getParent();
          // Works on a clone, so the overwrite and stop-on-error changes do not alter the
          // project's shared publish settings.
          final PublishConfig publishConfig = PublishConfig.getInstance(project).clone();
          publishConfig.setOverwriteAll(false);
          publishConfig.setStopOnFirstError(true);

          // The subclass decides which local directory holds the launcher; that directory is later
          // mapped to the web path used in the URL.
          final String local = chooseLauncherDirectory(publishConfig, testsDir);

          if (LOG.isDebugEnabled()) {
            LOG.debug("Uploading test files in " + local);
          }
          boolean result = uploadFiles(project, publishConfig, runTestsProcessHandler, queryParameters, testsRoot, configFile);
          // Stops without sending the request when the upload failed or, with no debug session,
          // the user has stopped the run.
          if (!result || isTerminated()) {
            runTestsProcessHandler.detachProcess();
            return;
          }

          runTestsProcessHandler
            .notifyTextAvailable(PhpBundle.message("executing.tests") + "\n", ProcessOutputTypes.SYSTEM);
          // The chosen local directory must have a web mapping on this server; the launcher name
          // is joined to that web root.
          final String rootWebPath = publishConfig.mapToWebPath(local, myServer);
          LOG.assertTrue(rootWebPath != null, "no valid web mapping for " + local);
          final String agentPath = DeploymentPathUtils.joinWebPath(rootWebPath, SCRIPT_FILE);
          BufferedReader reader = null;
          HttpClient httpClient = new HttpClient();
          String url = PhpDebugUtil.joinUrl(agentPath, PhpDebugUtil.getQuery(queryParameters));

          // Group filters go in a second query appended to the URL, and only when groups are
          // enabled in the settings.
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
            // A non-200 status is reported but the body is still read, so any output the server
            // sent is shown too.
            int statusCode = httpClient.executeMethod(httpMethod);
            if (statusCode != 200) {
              if (LOG.isDebugEnabled()) {
                LOG.debug("Http request failed: " + httpMethod.getStatusLine());
              }
              runTestsProcessHandler.notifyTextAvailable("Http request failed: " + httpMethod.getStatusLine() + "\n",
                                                         ProcessOutputTypes.SYSTEM
              );
            }
            // The response body is decoded as UTF-8 and read line by line until the stream ends.
            reader = new BufferedReader(new InputStreamReader(httpMethod.getResponseBodyAsStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
              // Blank lines are dropped; every other line is XML-unescaped before printing.
              if (StringUtil.isEmptyOrSpaces(line)) {
                continue;
              }
              line = StringUtil.unescapeXml(line);
              if (LOG.isDebugEnabled()) {
                LOG.debug("PHPUnit: " + line);
              }
              // Lines starting with ## go through PhpUnitFilter.pretify; other lines are printed
              // as is. Both kinds go out as system output.
              if (!line.startsWith("##")) {
                runTestsProcessHandler.notifyTextAvailable("" + line + "\n", ProcessOutputTypes.SYSTEM);
              }
              else {
                runTestsProcessHandler
                  .notifyTextAvailable(PhpUnitFilter.pretify(line) + "\n", ProcessOutputTypes.SYSTEM);
              }
            }
          }
          catch (IOException e) {
            // A read or connection failure is logged and shown in the console, but cleanup below
            // still runs.
            LOG.warn(e);
            runTestsProcessHandler
              .notifyTextAvailable("Failed to retrieve test results from the server at " + agentPath + "\n",
                                   ProcessOutputTypes.SYSTEM);
          }
          finally {
            // Releases the HTTP connection and closes the reader whether or not the request
            // succeeded.
            httpMethod.releaseConnection();
            if (reader != null) {
              try {
                reader.close();
              }
              catch (IOException ignored) {
              }
            }
          }

          // With a debug session, cleanup waits until the debug process ends.
          if (debugProcessHandler != null) {
            debugProcessHandler.waitFor();
          }

          if (LOG.isDebugEnabled()) {
            LOG.debug("Cleaning up");
          }
          cleanup(project, publishConfig, runTestsProcessHandler);
        }
        finally {
          // Detaches the test handler on every exit path of the worker, including the early return
          // after a failed upload.
          runTestsProcessHandler.detachProcess();
        }
      }

      // With a debug handler it never reports termination; otherwise it is true once the test
      // process is terminating or terminated.
      private boolean isTerminated() {
        if (debugProcessHandler != null) {
          return false;
        }
        return runTestsProcessHandler.isProcessTerminating() || runTestsProcessHandler.isProcessTerminated();
      }
    });
  }

  /**
   * Returns the local directory where the launcher goes; it must be mappable to a web path on the
   * server.
   */
  protected abstract String chooseLauncherDirectory(@NotNull final PublishConfig publishConfig,
                                                    @NotNull final VirtualFile testsDir);

  /**
   * Returning false ends the run before any HTTP request; the handler is passed in so progress can
   * be reported to the console.
   */
  protected abstract boolean uploadFiles(@NotNull final Project project,
                                         @NotNull final PublishConfig publishConfig,
                                         @NotNull final ProcessHandler runTestsProcessHandler,
                                         @NotNull Map<String, String> queryParameters,
                                         @NotNull VirtualFile testsRoot, @Nullable final VirtualFile configFile);

  /**
   * Called after the results are read, and after the debug process has ended when there is one.
   */
  protected abstract void cleanup(@NotNull final Project project,
                                  @NotNull final PublishConfig publishConfig,
                                  @NotNull final ProcessHandler runTestsProcessHandler);


  /**
   * Loads the bundled launcher script from the class path; a read failure is rethrown unchecked.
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
