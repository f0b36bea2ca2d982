/*
 * Defines a run configuration that runs PHPUnit tests on a deployment server and shows the results
 * in an IDE test console. getState validates first through checkConfiguration and turns any
 * configuration error into an ExecutionException. It then returns a state whose execute method
 * builds a path mapper from the named debug server, gives that mapper to the console's location
 * provider and to two output filters, and starts the on-server runner through a shared process
 * handler. checkConfiguration checks the server, the scope options and the deployment mappings,
 * and stops at the first problem it finds. The test path and config file name are exposed to the
 * base class through getPathsToUpdate.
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
import com.intellij.xdebugger.DefaultDebugProcessHandler;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.servers.PhpServer;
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

public class PhpUnitRemoteRunConfiguration extends PhpRefactoringListenerRunConfiguration implements LocatableConfiguration {

  protected PhpUnitRemoteRunConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name);
  }

  /**
   * Supplies the object returned by createSettings; because it is protected, a subclass can
   * override it to provide its own settings instance.
   */
  @NotNull
  protected PhpUnitRemoteConfigurationSettings createRemoteSettings() {
    return new PhpUnitRemoteConfigurationSettings();
  }

  @NotNull
  @Override
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    return new PhpUnitRemoteRunConfigurationEditor(getProject());
  }

  @Override
  public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment env) throws ExecutionException {
    // Validation runs before any console or handler is created, so a misconfigured run fails with
    // the configuration's own message instead of starting.
    try {
      checkConfiguration();
    }
    catch (RuntimeConfigurationException e) {
      throw new ExecutionException(e.getMessage());
    }
    return new RunProfileState() {
      @Override
      public ExecutionResult execute(Executor executor, @NotNull ProgramRunner runner) throws ExecutionException {
        // The same handler goes to the console and to the runner, so whatever the runner reports
        // through it shows up in this console.
        ProcessHandler processHandler = new DefaultDebugProcessHandler();
        PhpServer debugServer = PhpProjectConfigurationFacade.getInstance(getProject())
          .findServer(((PhpUnitRemoteConfigurationSettings)getSettings()).getDebugServerName());
        PhpPathMapper pathMapper;
        // When no debug server is found under the stored name, the mapper is created without a
        // server.
        if (debugServer != null) {
          pathMapper = PhpPathMapper.create(debugServer);
        }
        else {
          pathMapper = PhpPathMapper.create();
        }
        // The location provider and both filters share one mapper, so test entries and file
        // references in the output resolve through the same mapping.
        PhpUnitQualifiedNameLocationProvider testLocationProvider = PhpUnitQualifiedNameLocationProvider.create(pathMapper);
        ConsoleView console = PhpUnitExecutionUtil.createConsole(getProject(), processHandler, env, testLocationProvider);
        console.addMessageFilter(new PhpUnitFilter(getProject(), pathMapper));
        console.addMessageFilter(new XdebugCallStackFilter(getProject(), pathMapper));
        // The runner receives the handler directly, with null and an empty map for its last two
        // arguments.
        PhpUnitOnServerRunner.getInstance((PhpUnitRemoteConfigurationSettings)getSettings(), getProject())
          .runTests(getProject(), processHandler, null, Collections.emptyMap());
        return new DefaultExecutionResult(console, processHandler);
      }
    };
  }

  @Override
  public void checkConfiguration() throws RuntimeConfigurationError {
    PhpUnitRemoteConfigurationSettings params = (PhpUnitRemoteConfigurationSettings)getSettings();

    // A server counts as specified when either its id or its name is set; this check rejects only
    // the case where both are empty.
    if (StringUtil.isEmpty(params.getServerId()) && StringUtil.isEmpty(params.getServerName())) {
      throw new RuntimeConfigurationError(WDBundle.message("server.is.not.specified"));
    }

    // The lookup uses the id alone and the name appears only in the error text, so a configuration
    // that has a name but no matching id fails here.
    WebServerConfig server = WebServersConfigManager.getInstance(getProject()).findServer(params.getServerId());
    if (server == null) {
      throw new RuntimeConfigurationError(WDBundle.message("server.not.exists", params.getServerName()));
    }
    String error = server.validateFast();
    if (error != null) {
      throw new RuntimeConfigurationError(WDBundle.message("server.invalid", server.getName(), error));
    }

    PhpUnitRemoteUtil.checkScopeAndOptions(getProject(), params);

    PublishConfig config = PublishConfig.getInstance(getProject());
    // The test path is checked strictly unless the scope is Directory, and web checking is turned
    // on only for this check; the later checks pass false for both.
    String message = checkMapping(config, server, params.getPath(),
                                  params.getScope() != PhpUnitRemoteConfigurationSettings.Scope.Directory, true);

    // The PHPUnit configuration file is checked only for servers that transfer files, only if no
    // earlier error was found, and only when the file is local and validates with an empty result;
    // remote or invalid files are skipped.
    if (message == null && server.needsTransfer()) {
      PhpUnitConfigurationFile configurationFile = PhpUnitConfigurationFile.findByRunConfiguration(getProject(), params);
      if (configurationFile != null && !configurationFile.isRemote() && StringUtil.isEmpty(configurationFile.validate())) {
        message = checkMapping(config, server, configurationFile.getPath(), false, false);
      }
    }

    // A working directory that is blank or only spaces is not checked; otherwise it must be mapped
    // on a transferring server just like the config file.
    if (message == null && server.needsTransfer() &&
        !StringUtil.isEmptyOrSpaces(params.getCommandLineSettings().getWorkingDirectory())) {
      message = checkMapping(config, server, params.getCommandLineSettings().getWorkingDirectory(), false, false);
    }

    if (message != null) {
      // Any mapping error carries an action that opens the deployment settings, so the user can
      // add or fix the mapping from the error itself.
      throw new RuntimeConfigurationError(message, new Runnable() {
        @Override
        public void run() {
          DeploymentConfigurable.show(null, false, getProject(), 1);
        }
      });
    }
  }

  /**
   * Returns null when path is usable on server, or an error message otherwise. With strict set,
   * both messages name the parent path from DeploymentPathUtils rather than path itself, so a test
   * file is reported by its enclosing directory.
   */
  @Nullable
  private static String checkMapping(PublishConfig publishConfig,
                                     WebServerConfig server,
                                     String path,
                                     boolean strict,
                                     boolean checkWeb) {
    // Only the first element of the returned pair is used; a null mapping means nothing suitable
    // covers the path.
    DeploymentPathMapping mappingForLocal =
      publishConfig.getNearestMappingForLocal(path, strict, server.needsTransfer(), checkWeb, server).getFirst();
    if (mappingForLocal == null) {
      return PhpBundle.message("no.valid.mapping.found.for", (strict ? DeploymentPathUtils.getParentPath(path) : path));
    }
    else if (server.needsTransfer()) {
      // For servers that transfer files, the mapped remote path must also not be excluded; servers
      // without transfer pass as soon as a mapping exists.
      WebServerConfig.RemotePath remotePath = mappingForLocal.mapToDeployPath(path, server);
      if (PublishConfig.isRemotePathExcluded(remotePath, server, publishConfig)) {
        return PhpBundle.message("remote.path.for.0.is.excluded.from.mappings.1",
                                    (strict ? DeploymentPathUtils.getParentPath(path) : path), remotePath);
      }
    }
    return null;
  }

  @Override
  public String suggestedName() {
    return PhpUnitRemoteUtil.generateName((PhpUnitRemoteConfigurationSettings)getSettings());
  }

  public boolean isGeneratedName() {
    return PhpRunUtil.isGeneratedName(this);
  }

  @Override
  public void readExternal(Element element) throws InvalidDataException {
    super.readExternal(element);
    ((PhpUnitRemoteConfigurationSettings)getSettings()).backwardCompatibility(getProject());
  }

  @NotNull
  @Override
  protected List<PhpRefValue<String>> getPathsToUpdate() {
    // Adds to the list returned by super, so that list must be mutable; the accessors read and
    // write the current settings object through getSettings on each call.
    List<PhpRefValue<String>> toUpdate = super.getPathsToUpdate();
    toUpdate.add(new PhpRefValue<String>() {
      @Nullable
      @Override
      public String getValue() {
        return ((PhpUnitRemoteConfigurationSettings)getSettings()).getPath();
      }

      @Override
      public void setValue(@Nullable String newValue) {
        ((PhpUnitRemoteConfigurationSettings)getSettings()).setPath(newValue);
      }
    });

    toUpdate.add(new PhpRefValue<String>() {
      @Nullable
      @Override
      public String getValue() {
        return ((PhpUnitRemoteConfigurationSettings)getSettings()).getConfigFileName();
      }

      @Override
      public void setValue(@Nullable String newValue) {
        ((PhpUnitRemoteConfigurationSettings)getSettings()).setConfigFileName(newValue);
      }
    });
    return toUpdate;
  }

  @NotNull
  @Override
  protected Object createSettings() {
    return createRemoteSettings();
  }
}
