/*
 * Defines a PHPUnit run configuration whose tests are run on a configured deployment server rather
 * than on a local interpreter. The nested Settings object holds every option, and the XML
 * serializer reads the annotated accessors to persist it. getState first runs checkConfiguration,
 * then builds a state whose execute wires a debug process handler, a path mapper and a console
 * with link filters, and hands the work to PhpUnitOnServerRunner. checkConfiguration checks the
 * server, then the scope and options, then the path mappings. readExternal fills in the project's
 * default server for stored configurations that have no server id.
 */
package com.jetbrains.php.run.deploymentAware.phpunit;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.LocatableConfiguration;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Property;
import com.intellij.util.xmlb.annotations.Transient;
import com.intellij.xdebugger.DefaultDebugProcessHandler;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.phpunit.PhpUnitExecutionUtil;
import com.jetbrains.php.phpunit.PhpUnitQualifiedNameLocationProvider;
import com.jetbrains.php.run.PhpCommandLineSettings;
import com.jetbrains.php.run.PhpRunConfiguration;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.run.filters.PhpUnitFilter;
import com.jetbrains.php.run.filters.XdebugCallStackFilter;
import com.jetbrains.php.util.PhpConfigurationUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;
import com.jetbrains.plugins.webDeployment.ui.config.DeploymentConfigurable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitRemoteRunConfiguration extends PhpRunConfiguration<PhpUnitRemoteRunConfiguration.Settings> implements LocatableConfiguration {

  public static class Settings {
    private boolean myDeleteTestFilesAfterRun = false;
    private boolean myUploadTestFilesBeforeRun = true;
    private boolean myShowDetailedLogs = false;
    private String myServerId;
    private String myServerName;
    private String myDebugServerName;

    @Attribute("remove_test_files_after_run")
    public boolean isDeleteTestFilesAfterRun() {
      return myDeleteTestFilesAfterRun;
    }

    public void setDeleteTestFilesAfterRun(boolean value) {
      myDeleteTestFilesAfterRun = value;
    }

    @Attribute("upload_test_files_before_run")
    public boolean isUploadTestFilesBeforeRun() {
      return myUploadTestFilesBeforeRun;
    }

    public void setUploadTestFilesBeforeRun(boolean value) {
      myUploadTestFilesBeforeRun = value;
    }

    @Attribute("show_logs")
    public boolean isShowTransferLogs() {
      return myShowDetailedLogs;
    }

    public void setShowTransferLogs(boolean showDetailedLogs) {
      myShowDetailedLogs = showDetailedLogs;
    }

    public String getServerId() {
      return myServerId;
    }

    @Attribute("server_id")
    public void setServerId(String serverId) {
      myServerId = serverId;
    }

    public String getServerName() {
      return myServerName;
    }

    @Attribute("server_name")
    public void setServerName(String serverName) {
      myServerName = serverName;
    }

    @Attribute("debug_server_name")
    public String getDebugServerName() {
      return myDebugServerName;
    }

    public void setDebugServerName(String debugServerName) {
      myDebugServerName = debugServerName;
    }

    /**
     * Runs only when no server id was stored: it copies the id and name of the PublishConfig
     * default server, and if there is no default server both fields stay null, so
     * checkConfiguration later reports that no server is specified.
     */
    public void backwardCompatibility(Project project) {
      if (myServerId == null) {
        WebServerConfig serverConfig = PublishConfig.getInstance(project).findDefaultServer();
        if (serverConfig != null) {
          myServerId = serverConfig.getId();
          myServerName = serverConfig.getName();
        }
      }
    }

    public enum Scope {
      Directory, File, Method, Class, XML
    }

    private static final Scope DEFAULT_SCOPE = Scope.Class;

    private String myClassName;
    private String myMethodClassName;
    private String myMethodName;
    @NotNull
    private Scope myScope = DEFAULT_SCOPE;
    private boolean myIsGroupsUsed = false;
    @NotNull
    private Set<String> myIncludedGroups = new HashSet<String>();
    @NotNull
    private Set<String> myExcludedGroups = new HashSet<String>();
    private String myPath;
    private boolean myUseAlternativeConfigurationFile = false;

    @Nullable
    private String myConfigurationFilePath;
    @Nullable
    private String myTestRunnerOptions;
    @NotNull
    private PhpCommandLineSettings myCommandLineSettings = new PhpCommandLineSettings();

    @Property(surroundWithTag = false)
    @NotNull
    public PhpCommandLineSettings getCommandLineSettings() {
      return myCommandLineSettings;
    }

    public void setCommandLineSettings(@NotNull PhpCommandLineSettings commandLineSettings) {
      myCommandLineSettings = commandLineSettings;
    }

    @Attribute("path")
    @Nullable
    public String getSerializedPath() {
      return PhpConfigurationUtil.serializePath(myPath);
    }

    public void setSerializedPath(@Nullable String path) {
      myPath = PhpConfigurationUtil.deserializePath(path);
    }

    /**
     * Returns an empty string instead of null when no path is set, so callers such as checkMapping
     * always receive a non-null local path.
     */
    @Transient
    public
    @NotNull
    String getPath() {
      return StringUtil.notNullize(myPath);
    }

    public void setPath(String path) {
      myPath = path;
    }

    @Attribute("class")
    @Nullable
    public String getClassName() {
      return myClassName;
    }

    /**
     * nullize turns an empty string into null, so a cleared text field leaves the class attribute
     * absent rather than written as an empty value.
     */
    public void setClassName(String className) {
      myClassName = StringUtil.nullize(className);
    }

    @Attribute("method")
    @Nullable
    public String getMethodName() {
      return myMethodName;
    }

    public void setMethodName(String methodName) {
      myMethodName = StringUtil.nullize(methodName);
    }

    @Attribute("method_class")
    @Nullable
    public String getMethodClassName() {
      return myMethodClassName;
    }

    public void setMethodClassName(String methodClassName) {
      myMethodClassName = StringUtil.nullize(methodClassName);
    }

    @Attribute("scope")
    @NotNull
    public Scope getScope() {
      return myScope;
    }

    public void setScope(Scope scope) {
      myScope = (scope != null) ? scope : DEFAULT_SCOPE;
    }

    @Attribute("is_config_by_xml")
    public boolean isUseAlternativeConfigurationFile() {
      return myUseAlternativeConfigurationFile;
    }

    public void setUseAlternativeConfigurationFile(boolean useAlternativeConfigurationFile) {
      myUseAlternativeConfigurationFile = useAlternativeConfigurationFile;
    }

    @Transient
    @Nullable
    public String getConfigFileName() {
      return myConfigurationFilePath;
    }

    public void setConfigFileName(@NotNull String configFileName) {
      myConfigurationFilePath = StringUtil.nullize(configFileName);
    }

    @Attribute("config_file")
    @Nullable
    public String getSerializedConfigFileName() {
      return PhpConfigurationUtil.serializePath(myConfigurationFilePath);
    }

    public void setSerializedConfigFileName(String configFileName) {
      myConfigurationFilePath = PhpConfigurationUtil.deserializePath(configFileName);
    }

    @Attribute("is_groups_set")
    public boolean getIsGroupsUsed() {
      return myIsGroupsUsed;
    }

    @NotNull
    public Set<String> getIncludedGroups() {
      return myIncludedGroups;
    }

    public void setIsGroupsUsed(boolean isGroupsUsed) {
      myIsGroupsUsed = isGroupsUsed;
    }

    /**
     * Copies the given set into a new HashSet and maps null to an empty set, so later edits to the
     * caller's set do not reach these settings and the field never holds null.
     */
    public void setIncludedGroups(Set<String> groups) {
      myIncludedGroups = (groups != null)
        ? new HashSet<String>(groups)
        : new HashSet<String>();
    }

    @NotNull
    public Set<String> getExcludedGroups() {
      return myExcludedGroups;
    }

    public void setExcludedGroups(Set<String> groups) {
      myExcludedGroups = (groups != null)
        ? new HashSet<String>(groups)
        : new HashSet<String>();
    }

    @Attribute("options")
    @Nullable
    public String getTestRunnerOptions() {
      return myTestRunnerOptions;
    }

    public void setTestRunnerOptions(@Nullable String testRunnerOptions) {
      myTestRunnerOptions = StringUtil.nullize(testRunnerOptions);
    }
  }

  protected PhpUnitRemoteRunConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  @NotNull
  @Override
  protected Settings createSettings() {
    return new Settings();
  }

  @NotNull
  @Override
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new PhpUnitRemoteRunConfigurationEditor(getProject());
  }

  /**
   * A validation failure is rethrown as ExecutionException, so the run is refused before any
   * console or handler is created.
   */
  @Override
  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment env) throws ExecutionException {
    try {
      checkConfiguration();
    }
    catch (RuntimeConfigurationException e) {
      throw new ExecutionException(e.getMessage());
    }
    return new RunProfileState() {
      @Override
      public ExecutionResult execute(Executor executor, @NotNull ProgramRunner runner) throws ExecutionException {
        // No local process is started; this handler only carries the lifecycle and output that the
        // server runner reports.
        ProcessHandler handler = new DefaultDebugProcessHandler();
        Project project = getProject();

        // The debug server is looked up by its stored name; when none matches, the mapper is
        // created without a server, and the same mapper is shared by the location provider and
        // both console filters.
        PhpServer server = PhpProjectConfigurationFacade.getInstance(project).findServer(getSettings().getDebugServerName());
        PhpPathMapper mapper = (server != null) ? PhpPathMapper.create(server) : PhpPathMapper.create();
        PhpUnitQualifiedNameLocationProvider locationProvider = PhpUnitQualifiedNameLocationProvider.create(mapper);
        ConsoleView console = PhpUnitExecutionUtil.createConsole(project, handler, env, locationProvider);
        console.addMessageFilter(new PhpUnitFilter(project, mapper));
        console.addMessageFilter(new XdebugCallStackFilter(project, mapper));
        PhpUnitOnServerRunner testRunner = PhpUnitOnServerRunner.getInstance(getSettings(), project);
        // The console is returned together with the handler that the runner drives, so test
        // results shown in the console come from this handler.
        testRunner.runTests(getProject(), handler, null, Collections.<String, String>emptyMap());
        return new DefaultExecutionResult(console, handler);
      }
    };
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationError {
    Settings params = getSettings();

    // Either an id or a name passes this check, but the lookup below uses only the id; a
    // configuration with just a name therefore fails with the not-exists message that quotes that
    // name.
    if (StringUtil.isEmpty(params.getServerId()) && StringUtil.isEmpty(params.getServerName())) {
      throw new RuntimeConfigurationError(WDBundle.message("server.is.not.specified"));
    }

    WebServersConfigManager manager = WebServersConfigManager.getInstance();
    WebServerConfig serverConfig = manager.findServer(params.getServerId());

    if (serverConfig == null) {
      throw new RuntimeConfigurationError(WDBundle.message("server.not.exists", params.getServerName()));
    }

    String error = serverConfig.validateFast();

    if (error != null) {
      throw new RuntimeConfigurationError(WDBundle.message("server.invalid", serverConfig.getName(), error));
    }

    PhpUnitRemoteUtil.checkScopeAndOptions(getProject(), params);

    PublishConfig config = PublishConfig.getInstance(getProject());
    // dir is true for every scope except Directory, so for a file, class or method scope an error
    // message names the parent directory of the path; checkWeb is true only for this first check.
    String mappingError = checkMapping(config, serverConfig, params.getPath(), params.getScope() != Settings.Scope.Directory, true);

    // The configuration file and the working directory are checked only for servers that need
    // transfer, and only while no earlier mapping error exists, so the first failure is the one
    // reported; the configuration file counts only if it is local and validates without error.
    if (mappingError == null && serverConfig.needsTransfer()) {
      PhpUnitConfigurationFile configurationFile = PhpUnitConfigurationFile.findByRunConfiguration(getProject(), params);

      if (configurationFile != null && !configurationFile.isRemote() && StringUtil.isEmpty(configurationFile.validate())) {
        mappingError = checkMapping(config, serverConfig, configurationFile.getPath(), false, false);
      }
    }

    if (mappingError == null && serverConfig.needsTransfer() && !StringUtil.isEmptyOrSpaces(params.getCommandLineSettings().getWorkingDirectory())) {
      mappingError = checkMapping(config, serverConfig, params.getCommandLineSettings().getWorkingDirectory(), false, false);
    }

    // The error carries a quick fix that opens the deployment settings dialog on the page with
    // index 1.
    if (mappingError != null) {
      throw new RuntimeConfigurationError(mappingError, new Runnable() {
        @Override
        public void run() {
          DeploymentConfigurable.show(null, false, getProject(), 1);
        }
      });
    }
  }

  /**
   * Returns null when the local path has a usable mapping, otherwise a message. For example, the
   * local path /p/tests/ATest.php with dir true and no mapping yields a message naming /p/tests.
   * For servers that need transfer, a mapped remote path that falls under an exclusion is also
   * rejected.
   */
  @Nullable
  private static String checkMapping(PublishConfig publishConfig,
                                     WebServerConfig serverConfig,
                                     String localPath,
                                     boolean dir,
                                     boolean checkWeb) {
    DeploymentPathMapping mapping = publishConfig.getNearestMappingForLocal(localPath, dir, serverConfig.needsTransfer(), checkWeb, serverConfig).getFirst();

    if (mapping == null) {
      return PhpBundle.message("no.valid.mapping.found.for", dir ? DeploymentPathUtils.getParentPath(localPath) : localPath);
    }

    if (serverConfig.needsTransfer()) {
      WebServerConfig.RemotePath remotePath = mapping.mapToDeployPath(localPath, serverConfig);
      if (PublishConfig.isRemotePathExcluded(remotePath, serverConfig, publishConfig)) {
        return PhpBundle.message("remote.path.for.0.is.excluded.from.mappings.1", dir ? DeploymentPathUtils.getParentPath(localPath) : localPath, remotePath);
      }
    }
    return null;
  }

  @Override
  public String suggestedName() {
    return PhpUnitRemoteUtil.generateName(getSettings());
  }

  @Override
  public boolean isGeneratedName() {
    return PhpRunUtil.isGeneratedName(this);
  }

  /**
   * Settings must be loaded by super first, since the backfill tests the loaded server id.
   */
  @Override
  public void readExternal(Element element) throws InvalidDataException {
    super.readExternal(element);
    getSettings().backwardCompatibility(getProject());
  }
}
