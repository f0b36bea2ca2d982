/*
 * Runs PHPUnit tests on a deployment server and shows the results in a test console. getState
 * first validates the settings with checkConfiguration and then returns a state that builds a
 * process handler and a console with output filters, and hands the handler to
 * PhpUnitOnServerRunner. The console properties get a path mapper built from the configured debug
 * server, if one is found. Validation checks that the server is specified, exists and is valid,
 * and then checks that deployment mappings cover the test path. For servers that need transfer, it
 * also checks the config file and the working directory. getPathsToUpdate exposes the test path
 * and the config file name so the base class can rewrite them.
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
import com.intellij.execution.testframework.sm.runner.SMRunnerConsolePropertiesProvider;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.xdebugger.DefaultDebugProcessHandler;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.phpunit.PhpUnitConsoleProperties;
import com.jetbrains.php.phpunit.PhpUnitExecutionUtil;
import com.jetbrains.php.phpunit.PhpUnitQualifiedNameLocationProvider;
import com.jetbrains.php.run.PhpRefactoringListenerRunConfiguration;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.run.filters.PhpUnitFilter;
import com.jetbrains.php.run.filters.XdebugCallStackFilter;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;
import com.jetbrains.plugins.webDeployment.ui.config.DeploymentConfigurable;

import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitRemoteRunConfiguration extends PhpRefactoringListenerRunConfiguration<PhpUnitRemoteConfigurationSettings> implements LocatableConfiguration, SMRunnerConsolePropertiesProvider {

  protected PhpUnitRemoteRunConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  @NotNull
  @Override
  protected PhpUnitRemoteConfigurationSettings createSettings() {
    final PhpUnitRemoteConfigurationSettings result = new PhpUnitRemoteConfigurationSettings();
    return result;
  }

  @Override
  @NotNull
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    final PhpUnitRemoteRunConfigurationEditor result = new PhpUnitRemoteRunConfigurationEditor(getProject());
    return result;
  }

  public RunProfileState getState(@NotNull Executor executor, @NotNull final ExecutionEnvironment env) throws ExecutionException {
    try {
      checkConfiguration();
    }
    catch (RuntimeConfigurationException e) {
      // Turns a validation error into an ExecutionException, so the run stops with the same
      // message before any handler or console is built.
      throw new ExecutionException(e.getMessage());
    }

    return new RunProfileState() {

      @Override
      public ExecutionResult execute(Executor executor, @NotNull ProgramRunner runner) throws ExecutionException {
        // The same handler goes to both the console and the server runner, which ties the runner's
        // process to the console shown in the result.
        ProcessHandler ph = new DefaultDebugProcessHandler();
        final PhpUnitConsoleProperties testConsoleProperties = createTestConsoleProperties(env.getExecutor());
        ConsoleView testConsole = PhpUnitExecutionUtil
          .createConsole(getProject(), ph, testConsoleProperties);
        // Both filters share the console properties' path mapper, so paths printed in test output
        // and Xdebug call stacks are resolved through the debug server's mappings.
        testConsole.addMessageFilter(new PhpUnitFilter(getProject(), testConsoleProperties.getPathMapper()));
        testConsole.addMessageFilter(new XdebugCallStackFilter(getProject(), testConsoleProperties.getPathMapper()));
        PhpUnitOnServerRunner.getInstance(getSettings(), getProject()).runTests(getProject(), ph, null, Collections.emptyMap());
        return new DefaultExecutionResult(testConsole, ph);
      }

    };
  }

  @Override
  public PhpUnitConsoleProperties createTestConsoleProperties(final Executor executor) {
    final PhpServer server =
      PhpProjectConfigurationFacade.getInstance(getProject()).findServer(getSettings().getDebugServerName());
    PhpPathMapper pathMapper;
    // If the named debug server is not found, or no name is set, this falls back to a mapper built
    // without a server.
    if (server != null) {
      pathMapper = PhpPathMapper.create(server);
    }
    else {
      pathMapper = PhpPathMapper.create();
    }
    final PhpUnitQualifiedNameLocationProvider locationProvider = PhpUnitQualifiedNameLocationProvider.create(pathMapper);
    return new PhpUnitConsoleProperties<>(this, executor, locationProvider);
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationError {
    final PhpUnitRemoteConfigurationSettings params = getSettings();
    // Fails only when both the id and the name are empty. The lookup below uses only the id, so a
    // name with an empty id ends in the "not exists" error, which quotes that name.
    if (StringUtil.isEmpty(params.getServerId()) && StringUtil.isEmpty(params.getServerName())) {
      throw new RuntimeConfigurationError(WDBundle.message("server.is.not.specified"));
    }
    final WebServerConfig server = WebServersConfigManager.getInstance(getProject()).findServer(params.getServerId());
    if (server == null) {
      throw new RuntimeConfigurationError(WDBundle.message("server.not.exists", params.getServerName()));
    }
    final String invalid = server.validateFast();
    if (invalid != null) {
      throw new RuntimeConfigurationError(WDBundle.message("server.invalid", server.getName(), invalid));
    }
    PhpUnitRemoteUtil.checkScopeAndOptions(getProject(), params);
    final PublishConfig config = PublishConfig.getInstance(getProject());
    // Strict mapping is used for every scope except Directory. For example, with a class scope an
    // error quotes the parent directory of the path, while with Directory scope it quotes the path
    // itself.
    String errorMessage = checkMapping(config, server, params.getPath(), params.getScope() != PhpUnitRemoteConfigurationSettings.Scope.Directory, true);
    // The config file is checked only for servers that need transfer, only when it is local, and
    // only when it validates with no error; a remote or invalid file is left to other checks.
    if (errorMessage == null && server.needsTransfer()) {
      PhpUnitConfigurationFile configFile = PhpUnitConfigurationFile.findByRunConfiguration(getProject(), params);
      if (configFile != null && !configFile.isRemote() && StringUtil.isEmpty(configFile.validate())) {
        errorMessage = checkMapping(config, server, configFile.getPath(), false, false);
      }
    }
    // Checks the working directory only when the earlier checks passed and the field is not blank,
    // so the first failing mapping decides the message.
    if (errorMessage == null && server.needsTransfer() && !StringUtil.isEmptyOrSpaces(params.getCommandLineSettings().getWorkingDirectory())) {
      errorMessage = checkMapping(config, server, params.getCommandLineSettings().getWorkingDirectory(), false, false);
    }
    if (errorMessage != null) {
      // The Runnable serves as the error's quick fix, which opens the deployment settings dialog
      // for this project.
      throw new RuntimeConfigurationError(errorMessage, new Runnable() {
        public void run() {
          DeploymentConfigurable.show(null, false, PhpUnitRemoteRunConfiguration.this.getProject(), 1);
        }
      });
    }
  }

  /**
   * Returns null when the path is covered, or else a message. A mapping must exist, and for
   * servers that need transfer the mapped remote path must not be excluded.
   */
  @Nullable
  private static String checkMapping(PublishConfig publishConfig, WebServerConfig server, String path, boolean strict, boolean checkWeb) {
    final DeploymentPathMapping mapping = (DeploymentPathMapping)publishConfig
      .getNearestMappingForLocal(path, strict, server.needsTransfer(), checkWeb, server)
      .getFirst();
    if (mapping == null) {
      return PhpBundle.message("no.valid.mapping.found.for", strict ? DeploymentPathUtils.getParentPath(path) : path);
    }
    if (server.needsTransfer()) {
      final WebServerConfig.RemotePath remotePath = mapping.mapToDeployPath(path, server);
      if (PublishConfig.isRemotePathExcluded(remotePath, server, publishConfig)) {
        return PhpBundle.message("remote.path.for.0.is.excluded.from.mappings.1", strict ? DeploymentPathUtils.getParentPath(path) : path, remotePath);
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

  @Override
  public void readExternal(final Element element) throws InvalidDataException {
    super.readExternal(element);
    // Runs after super, so it works on the settings just read from the element.
    getSettings().backwardCompatibility(getProject());
  }

  @NotNull
  @Override
  protected List<PhpRefValue<String>> getPathsToUpdate() {
    // Appends to the base class's list. Each entry is a getter/setter pair over one settings
    // field, which lets the base class read the stored path and write a new one.
    List<PhpRefValue<String>> pathsToUpdate = super.getPathsToUpdate();
    pathsToUpdate.add(new PhpRefValue<String>() {

      @Nullable
      @Override
      public String getValue() {
        return getSettings().getPath();
      }

      @Override
      public void setValue(@Nullable String newValue) {
        getSettings().setPath(newValue);
      }
    });
    pathsToUpdate.add(new PhpRefValue<String>() {

      @Nullable
      @Override
      public String getValue() {
        return getSettings().getConfigFileName();
      }

      @Override
      public void setValue(@Nullable String newValue) {
        getSettings().setConfigFileName(newValue);
      }
    });
    return pathsToUpdate;
  }
}
