/*
 * Builds a plain-text report of a project's PHP-related settings by appending lines to a
 * StringBuilder the caller passes in. Each public collect method reads one area (interpreter,
 * deployment, debug listener, debugger options, skipped paths, DBGp proxy, step filters, debug
 * servers, PHPUnit, selected run configuration) from project-level services. It writes "key :
 * value" lines, usually under a "=====NAME=====" header. Three private helpers format every line
 * and differ only in which side is quoted. The methods share no state except the builder, so the
 * caller's call order sets the report's section order.
 */
package com.jetbrains.php.settingsSummary.util;

import com.intellij.execution.RunManagerEx;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.project.Project;
import com.intellij.remote.DockerCredentialsHolder;
import com.intellij.remote.RemoteCredentialsHolder;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.RemoteSdkConnectionAcceptor;
import com.intellij.remote.VagrantBasedCredentialsHolder;
import com.intellij.remote.WebDeploymentCredentialsHolder;
import com.intellij.util.PathMappingSettings;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.phpInfo.PhpDebuggerInfo;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.config.servers.PhpServer;
import com.jetbrains.php.config.servers.PhpServersWorkspaceStateComponent;
import com.jetbrains.php.debug.PhpDebugSkippedPathsConfiguration;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.listener.PhpDebugExternalConnectionsAccepter;
import com.jetbrains.php.debug.stepFilters.PhpStepFiltersConfiguration;
import com.jetbrains.php.debug.xdebug.proxy.DBGPProxySettings;
import com.jetbrains.php.phpunit.PhpUnitLocalRunConfiguration;
import com.jetbrains.php.phpunit.PhpUnitRunConfigurationSettings;
import com.jetbrains.php.phpunit.PhpUnitSettings;
import com.jetbrains.php.phpunit.PhpUnitSettingsManager;
import com.jetbrains.php.phpunit.PhpUnitTestRunnerSettings;
import com.jetbrains.php.run.PhpCommandLineSettings;
import com.jetbrains.php.run.builtInWebServer.PhpBuiltInWebServerConfiguration;
import com.jetbrains.php.run.httpRequest.PhpHttpRequestRunConfiguration;
import com.jetbrains.php.run.remoteDebug.PhpRemoteDebugRunConfiguration;
import com.jetbrains.php.run.script.PhpScriptRunConfiguration;
import com.jetbrains.php.run.webApp.PhpWebAppRunConfiguration;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.ExcludedPath;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSettingsCollector {
	/**
	 * The header is written even when the project has no interpreter, so the section can be empty.
	 * For a remote interpreter the additional data is cast to RemoteSdkAdditionalData, which
	 * relies on isRemote() meaning that the data has that type.
	 */
	public static void collectCurrentPHPInterpreter(@NotNull final Project project, @NotNull StringBuilder sb) {
		PhpProjectConfigurationFacade facade = PhpProjectConfigurationFacade.getInstance(project);
		PhpInterpreter currentInterpreter = facade.getInterpreter();
		sb.append("=====PHP INTERPRETER=====\n");

		if (currentInterpreter != null) {
			appendEntry("Name", currentInterpreter.getName(), sb);
			appendEntry("Remote", String.valueOf(currentInterpreter.isRemote()), sb);
			if (currentInterpreter.isRemote()) {
				RemoteSdkAdditionalData data = (RemoteSdkAdditionalData) currentInterpreter.getPhpSdkAdditionalData();
				// Any connection type other than Vagrant or web deployment falls into the default
				// branch and is labelled SSH Credentials.
				switch (data.getRemoteConnectionType()) {
					case VAGRANT:
						appendEntry("Connection type", "Vagrant", sb);
						break;
					case WEB_DEPLOYMENT:
						appendEntry("Connection type", "Web Deployment", sb);
						break;
					default:
						appendEntry("Connection type", "SSH Credentials", sb);
						break;
				}
				// switchOnConnectionType calls the callback matching the actual credentials, so
				// type-specific lines follow the connection-type label; the SSH callback adds
				// nothing.
				data.switchOnConnectionType(new RemoteSdkConnectionAcceptor() {
					@Override
					public void ssh(@NotNull RemoteCredentialsHolder cred) {
					}

					@Override
					public void vagrant(@NotNull VagrantBasedCredentialsHolder cred) {
						appendEntry("Machine name", cred.getMachineName(), sb);
						// The quoted form keeps an empty or space-padded folder visible, e.g.
						// Vagrant Folder : "".
						appendEscapedEntry("Vagrant Folder", cred.getVagrantFolder(), sb);
					}

					@Override
					public void deployment(@NotNull WebDeploymentCredentialsHolder cred) {
						appendEntry("Deployment Server", cred.getWebServerConfigName(), sb);
					}

					@Override
					public void docker(@NotNull DockerCredentialsHolder dockerCredentialsHolder) {
						throw new UnsupportedOperationException("TODO support Docker in PHP Storm");
					}

				});
			}
			appendEntry("Path to PHP executable", currentInterpreter.getPathToPhpExecutable(), sb);

			// Version and debugger details come from the facade's PhpInfo rather than from the
			// interpreter object; when it is null, the section ends after the executable path.
			PhpInfo info = facade.getPhpInfo();

			if (info != null) {
				appendEntry("Version", info.getVersion(), sb);
				// The version line is written once; the ini paths and filtered options are written
				// inside this loop, once per reported debugger, so with no debuggers only the
				// version appears.
				for (PhpDebuggerInfo debuggerInfo : info.getDebuggers()) {
					appendEntry("Debug extension", debuggerInfo.toString(), sb);
					appendEscapedEntry("Main php.ini path", info.getConfigurationFile(), sb);
					appendEscapedEntry("Additional php.ini path", info.getAdditionalPhpIni(), sb);
					// Written with an empty value, this line acts as a subheading ("Configuration
					// options : ") for the option lines that follow.
					appendEntry("Configuration options", "", sb);
					// only debugger-related options are listed
					for (Map.Entry<String, String> entry : info.getConfigurationOptions().entrySet()) {
						String key = entry.getKey();
						// The prefix test is case-sensitive: "xdebug.remote_port" is kept, while
						// "memory_limit" or "Xdebug.mode" is dropped.
						if (key.startsWith("xdebug") || key.startsWith("zend_debugger")) {
							appendEntry(entry.getKey(), entry.getValue(), sb);
						}
					}
				}
			}
		}
	}

	/**
	 * The header is appended before the plugin check, so a missing or disabled web deployment
	 * plugin produces a header with no entries. When collectAdditionalSettings is true, it adds
	 * transfer options for each server and a closing section of global upload options.
	 */
	public static void collectDeployment(@NotNull final Project project, @NotNull StringBuilder sb, boolean collectAdditionalSettings) {
		sb.append("=====DEPLOYMENT SETTINGS=====\n");
		PluginId webDeploymentId = PluginId.getId("com.jetbrains.plugins.webDeployment");
		IdeaPluginDescriptor plugin = PluginManager.getPlugin(webDeploymentId);

		// The method returns early if the plugin is not installed, its descriptor was not found,
		// or it is disabled; the null check also protects the isEnabled() call.
		if (!PluginManager.isPluginInstalled(webDeploymentId) || plugin == null || !plugin.isEnabled()) {
			return;
		}

		PublishConfig publishConfig = PublishConfig.getInstance(project);
		List<WebServerConfig> serverConfigs = WebServersConfigManager.getInstance(project).getServers(false);
		// The default server is taken as the second half of an id/name pair, so its name is
		// printed, not its id.
		appendEntry("Default Server", publishConfig.getDefaultServerIdAndName().getSecond(), sb);

		for (WebServerConfig webServerConfig : serverConfigs) {
			// A dashed line separates consecutive server blocks.
			sb.append("------------------------\n");
			FileTransferConfig config = webServerConfig.getFileTransferConfig();
			appendEntry("Server name", webServerConfig.getName(), sb);
			appendEntry("Server type", config.getAccessType().getTitle(), sb);
			appendEntry("Host", config.getHost(), sb);
			appendEntry("Port", String.valueOf(config.getPort()), sb);
			appendEscapedEntry("Root path", config.getRootFolder(), sb);
			appendEscapedEntry("Web URL", webServerConfig.getUrl(), sb);
			// Mappings and excluded paths are looked up in PublishConfig by server id, not read
			// from the server object.
			List<DeploymentPathMapping> mappings = publishConfig.getPathMappings(webServerConfig.getId());
			appendEntry("Mappings", "", sb);
			for (DeploymentPathMapping mapping : mappings) {
				appendEscapedMappingEntry(mapping.getLocalPath(), mapping.getDeployPath(), sb);
			}

			appendEntry("Excluded paths", "", sb);
			List<ExcludedPath> excludedPaths = publishConfig.getExcludedPaths(webServerConfig.getId());
			for (ExcludedPath excludedPath : excludedPaths) {
				// Excluded paths reuse the mapping format with an empty right side, e.g.
				// "/tmp/cache" : "".
				appendEscapedMappingEntry(excludedPath.getPath(), "", sb);
			}
			// These FTP-style advanced options are written only when the caller asks for
			// additional settings.
			if (collectAdditionalSettings) {
				appendEntry("Use Key Pair", String.valueOf(webServerConfig.getFileTransferConfig().isUseKeyPair()), sb);
				appendEntry("Passive mode", String.valueOf(config.getAdvancedOptions().isPassiveMode()), sb);
				appendEntry("Always use LIST command", String.valueOf(config.getAdvancedOptions().isForceListCommand()), sb);
				appendEntry("Control encoding", config.getAdvancedOptions().getControlEncoding(), sb);
			}
		}

		// The global upload options come once, after every server block.
		if (collectAdditionalSettings) {
			sb.append("=====ADDITIONAL SETTINGS=====\n");
			//additional settings
			appendEntry("Upload changed files automatically", publishConfig.getAutoUploadState().getPresentableName(), sb);
			appendEntry("Upload external changes", String.valueOf(publishConfig.isAutoUploadExternalChanges()), sb);
			appendEntry("Delete target items when source do not exist", String.valueOf(publishConfig.isDeleteMissingItems()), sb);
			appendEntry("Warn when uploading over newer file", publishConfig.getPromptOnRemoteOverwrite().name(), sb);
		}
	}

	/**
	 * No section header is written here, only one line. The label's trailing space gives two
	 * spaces before the colon, e.g. "Debug listening  : true".
	 */
	public static void collectIsListening(@NotNull final Project project, @NotNull StringBuilder sb) {
		PhpDebugExternalConnectionsAccepter accepter = PhpDebugExternalConnectionsAccepter.getInstance(project);

		appendEntry("Debug listening ", String.valueOf(accepter.isStarted()), sb);
	}

	/**
	 * When getState() returns null, nothing is written, not even the header. Some labels come from
	 * PhpBundle messages and others are literal English, so the wording of those lines depends on
	 * the bundle.
	 */
	public static void collectDebugSettings(@NotNull final Project project, @NotNull StringBuilder sb) {
		PhpProjectDebugConfiguration mainConf = PhpProjectDebugConfiguration.getInstance(project);

		PhpProjectDebugConfiguration.State settings = mainConf.getState();

		if (settings == null) {
			return;
		}

		sb.append("=====DEBUG MAIN SETTINGS=====\n");
		appendEntry(PhpBundle.message("PhpDebugConfigurable.safe.evaluation.mode"), String.valueOf(settings.isSafeEvaluationMode()), sb);
		appendEntry("Ignore external connections", String.valueOf(settings.isIgnoreConnectionsThroughUnregisteredServers()), sb);
		appendEntry(PhpBundle.message("PhpDebugConfigurable.detect.path.mappings.from.deployment"), String.valueOf(settings.isDetectPathMappingsFromDeploymentConfigurations()), sb);
		appendEntry("Max. simultaneous connections", String.valueOf(settings.getMaxSimultaneousConnections()), sb);
		appendEntry(PhpBundle.message("PhpDebugConfigurable.notify.session.stopped.without.pause"), String.valueOf(settings.isNotifyIfSessionWasFinishedWithoutBeingPaused()), sb);
		appendEntry(PhpBundle.message("PhpDebugBreakAtFirstLineToggleAction.text"), String.valueOf(settings.isBreakAtFirstLine()), sb);

		// The Xdebug and Zend Debugger groups follow one another and share the literal label "Can
		// accept external connections", so only position tells the two lines apart.
		appendEntry(PhpBundle.message("PhpDebugConfigurable.xdebug.debug.port"), String.valueOf(settings.getXDebugDebugPort()), sb);
		appendEntry("Can accept external connections", String.valueOf(settings.isXDebugCanAcceptExternalConnections()), sb);
		appendEntry(PhpBundle.message("PhpDebugConfigurable.xdebug.force.break.no.path.mapping"), String.valueOf(settings.isXdebugForceBreakWhenNoPathMapping()), sb);
		appendEntry(PhpBundle.message("PhpDebugConfigurable.xdebug.force.break.when.outside.project"), String.valueOf(settings.isXdebugForceBreakWhenOutsideProject()), sb);

		appendEntry(PhpBundle.message("PhpDebugConfigurable.zend.debug.port"), String.valueOf(settings.getZendDebuggerDebugPort()), sb);
		appendEntry("Can accept external connections", String.valueOf(settings.isZendDebuggerCanAcceptExternalConnections()), sb);
		appendEntry(PhpBundle.message("PhpDebugConfigurable.zend.settings.broadcasting.port"), String.valueOf(settings.getZendDebuggerSettingsBroadcastingPort()), sb);
	}

	/**
	 * Like the other state-based collectors, this returns silently when the persisted state is
	 * null.
	 */
	public static void collectDebugSkippedPaths(@NotNull final Project project, @NotNull StringBuilder sb) {
		PhpDebugSkippedPathsConfiguration skippedPathsConfiguration = PhpDebugSkippedPathsConfiguration.getInstance(project);
		PhpDebugSkippedPathsConfiguration.State state = skippedPathsConfiguration.getState();

		if (state == null) {
			return;
		}

		sb.append("=====SKIPPED PATHS=====\n");

		appendEntry(PhpBundle.message("PhpDebugSkippedPathsConfigurable.notify.about.skipped.files"), String.valueOf(state.isNotify()), sb);
		// The column title is written as a subheading with an empty value; each skipped path then
		// follows as a key with an empty value.
		appendEntry(PhpBundle.message("PhpDebugSkippedPathsConfigurable.column.title"), "", sb);
		for (String path : state.getSkippedFiles()) {
			// An empty value still gets the separator, so a path prints as "/src/vendor/x.php : ".
			appendEntry(path, "", sb);
		}
	}

	/**
	 * Writes the IDE key, host and port of the DBGp proxy, or nothing at all when the state is
	 * null.
	 */
	public static void collectDbgpProxySettings(@NotNull final Project project, @NotNull StringBuilder sb) {
		DBGPProxySettings settings = DBGPProxySettings.getInstance(project);
		DBGPProxySettings.State state = settings.getState();

		if (state == null) {
			return;
		}

		sb.append("=====DBGP SETTINGS=====\n");

		appendEntry(PhpBundle.message("DBGPProxyConfigurable.ide.key"), state.getIdeKey(), sb);
		appendEntry(PhpBundle.message("DBGPProxyConfigurable.host"), state.getProxyHost(), sb);
		// The numeric port goes through String.valueOf because the helpers accept only strings.
		appendEntry(PhpBundle.message("DBGPProxyConfigurable.port"), String.valueOf(state.getProxyPort()), sb);
	}

	public static void collectDebugStepFilters(@NotNull final Project project, @NotNull StringBuilder sb) {
		PhpStepFiltersConfiguration filtersConfiguration = PhpStepFiltersConfiguration.getInstance(project);
		PhpStepFiltersConfiguration.State state = filtersConfiguration.getState();

		if (state == null) {
			return;
		}

		sb.append("=====STEP FILTERS=====\n");

		appendEntry(PhpBundle.message("PhpStepFiltersConfigurable.skip.magic.methods"), String.valueOf(state.isSkipMagicMethods()), sb);
		appendEntry(PhpBundle.message("PhpStepFiltersConfigurable.skip.constructors"), String.valueOf(state.isSkipConstructors()), sb);
		appendEntry(PhpBundle.message("PhpStepFiltersConfigurable.skipped.methods"), "", sb);
		// The list comes from the serialized form of the ignored functions, so entries appear
		// exactly as they are stored.
		for (String skippedMethod : state.getSerializedIgnoredFunctions()) {
			appendEntry(skippedMethod, "", sb);
		}
	}

	/**
	 * The header and the "Debug Servers" subheading are always written, so a project without
	 * servers shows them with nothing beneath.
	 */
	public static void collectDebugServers(@NotNull final Project project, @NotNull StringBuilder sb) {
		sb.append("=====DEBUG SERVERS=====\n");
		PhpServersWorkspaceStateComponent serversStateComponent = PhpServersWorkspaceStateComponent.getInstance(project);
		appendEntry("Debug Servers", "", sb);
		for (PhpServer debugServer : serversStateComponent.getServers()) {
			sb.append("------------------------\n");
			appendEntry("Server name", debugServer.getName(), sb);
			appendEntry(PhpBundle.message("PhpServerConfigurable.host"), debugServer.getHost(), sb);
			appendEntry(PhpBundle.message("PhpServerConfigurable.port"), String.valueOf(debugServer.getPort()), sb);
			// The debugger is reported by its raw id, not a display name.
			appendEntry(PhpBundle.message("PhpInterpreter.php.debugger.label"), debugServer.getDebuggerId(), sb);
			appendEntry("Use path mappings", String.valueOf(debugServer.isUsePathMappings()), sb);
			appendEntry("Mappings", "", sb);
			// Each mapping prints local root first and remote root second, both quoted, e.g.
			// "C:\proj" : "/var/www".
			for (PathMappingSettings.PathMapping mapping : debugServer.getSerializedMappings()) {
				appendEscapedMappingEntry(mapping.getLocalRoot(), mapping.getRemoteRoot(), sb);
			}
		}
	}

	public static void collectPhpUnitSettings(@NotNull final Project project, @NotNull StringBuilder sb) {
		sb.append("=====PHPUNIT SETTINGS=====\n");
		// Each stored PHPUnit settings entry becomes its own block, introduced by a dashed
		// separator.
		List<PhpUnitSettings> configurations = PhpUnitSettingsManager.getInstance(project).getAllSettings();
		for (PhpUnitSettings configuration : configurations) {
			sb.append("-----------------------------\n");
			appendEntry("Interpreter name", configuration.getDefaultName(project), sb);
			appendEntry("Loader type", configuration.getLoadMethod().name(), sb);
			// Only the custom-loader and PHAR load methods have an extra path to print; every
			// other method adds nothing after the loader type.
			switch (configuration.getLoadMethod()) {
				case CUSTOM_LOADER:
					appendEscapedEntry("Path to script", configuration.getCustomLoaderPath(), sb);
					break;
				case PHPUNIT_PHAR:
					appendEscapedEntry("Path to phar", configuration.getPhpUnitPharPath(), sb);
					break;
				default:
					break;
			}
			appendEscapedEntry("Default configuration file", configuration.getConfigurationFilePath(), sb);
			appendEscapedEntry("Default bootstrap file", configuration.getBootstrapFilePath(), sb);
		}
	}

	/**
	 * Only the configuration currently selected in RunManagerEx is described; when none is
	 * selected, only the header is written.
	 */
	public static void collectCurrentRunConfiguration(@NotNull final Project project, @NotNull StringBuilder sb) {
		RunnerAndConfigurationSettings selectedConfig = RunManagerEx.getInstanceEx(project).getSelectedConfiguration();

		sb.append("=====RUN CONFIGURATION=====\n");
		if (selectedConfig != null) {
			RunConfiguration runConfig = selectedConfig.getConfiguration();
			appendEntry("Configuration name", runConfig.getName(), sb);
			appendEntry("Configuration type", runConfig.getType().getDisplayName(), sb);
			// The instanceof chain picks the first matching PHP configuration type; any other
			// type, including non-PHP ones, stops after name and type.
			if (runConfig instanceof PhpBuiltInWebServerConfiguration) {
				PhpBuiltInWebServerConfiguration.Settings runConfigSettings = ((PhpBuiltInWebServerConfiguration) runConfig).getSettings();
				appendEntry("Host", runConfigSettings.getHost(), sb);
				appendEntry("Port", String.valueOf(runConfigSettings.getPort()), sb);
				appendEscapedEntry("Document Root", runConfigSettings.getDocumentRoot(), sb);
				appendEntry("Use router script", String.valueOf(runConfigSettings.isUseRouterScript()), sb);
				appendEscapedEntry("Router Script", runConfigSettings.getRouterScript(), sb);
				appendEntry("Interpreter options", runConfigSettings.getCommandLineSettings().getParameters(), sb);
				appendEscapedEntry("Working directory", runConfigSettings.getWorkingDirectory(), sb);
			} else if (runConfig instanceof PhpHttpRequestRunConfiguration) {
				PhpHttpRequestRunConfiguration.Settings runConfigSettings = ((PhpHttpRequestRunConfiguration) runConfig).getSettings();
				appendEntry("Server", runConfigSettings.getServerName(), sb);
				appendEscapedEntry("URL", runConfigSettings.getUrl(), sb);
				appendEntry("Request method", runConfigSettings.getHttpRequestSettings().getRequestMethod().name(), sb);
				appendEntry("Query String", runConfigSettings.getHttpRequestSettings().getQueryString(), sb);
				appendEntry("Request body", runConfigSettings.getHttpRequestSettings().getRequestBody(), sb);

			} else if (runConfig instanceof PhpRemoteDebugRunConfiguration) {
				PhpRemoteDebugRunConfiguration.Settings runConfigSettings = ((PhpRemoteDebugRunConfiguration) runConfig).getSettings();
				appendEntry("Server", runConfigSettings.getServerName(), sb);
				appendEntry("Ide key", runConfigSettings.getSessionId(), sb);
			} else if (runConfig instanceof PhpWebAppRunConfiguration) {
				PhpWebAppRunConfiguration.Settings runConfigSettings = ((PhpWebAppRunConfiguration) runConfig).getSettings();
				appendEntry("Server", runConfigSettings.getServerName(), sb);
				appendEscapedEntry("Start URL", runConfigSettings.getStartUrl(), sb);
				appendEntry("Browser", String.valueOf(runConfigSettings.getBrowser()), sb);
			} else if (runConfig instanceof PhpUnitLocalRunConfiguration) {
				// The settings are cast to PhpUnitRunConfigurationSettings to reach both the test
				// runner and the command-line settings.
				PhpUnitRunConfigurationSettings runConfigSettings = (PhpUnitRunConfigurationSettings) ((PhpUnitLocalRunConfiguration) runConfig).getSettings();
				PhpUnitTestRunnerSettings runnerSettings = runConfigSettings.getTestRunnerSettings();
				PhpCommandLineSettings commandLineSettings = runConfigSettings.getCommandLineSettings();
				appendEntry("Test scope", runnerSettings.getScope().name(), sb);
				// The Directory, Class and Method scopes add their target details; any other scope
				// adds only the scope name written above.
				switch (runnerSettings.getScope()) {
					case Directory:
						appendEscapedEntry("Directory", runnerSettings.getDirectoryPath(), sb);
						break;
					case Class:
						appendEntry("Class", runnerSettings.getClassName(), sb);
						appendEscapedEntry("File", runnerSettings.getFilePath(), sb);
						break;
					case Method:
						appendEntry("Method", runnerSettings.getMethodName(), sb);
						appendEntry("Class", runnerSettings.getClassName(), sb);
						appendEscapedEntry("File", runnerSettings.getFilePath(), sb);
						break;
					default:
						break;
				}
				// The alternative configuration file is printed whatever the scope, quoted so that
				// an empty path shows as "".
				appendEscapedEntry("Use alternative configuration file", runnerSettings.getConfigurationFilePath(), sb);
				appendEntry("Test Runner options", runnerSettings.getTestRunnerOptions(), sb);
				appendEntry("Interpreter options", commandLineSettings.getParameters(), sb);
				appendEscapedEntry("Working directory", commandLineSettings.getWorkingDirectory(), sb);
			} else if (runConfig instanceof PhpScriptRunConfiguration) {
				PhpScriptRunConfiguration.Settings runConfigSettings = ((PhpScriptRunConfiguration) runConfig).getSettings();
				PhpCommandLineSettings commandLineSettings = runConfigSettings.getCommandLineSettings();
				appendEscapedEntry("File path", runConfigSettings.getPath(), sb);
				appendEntry("Script arguments", runConfigSettings.getScriptParameters(), sb);
				appendEntry("Interpreter options", commandLineSettings.getParameters(), sb);
				appendEscapedEntry("Working directory", commandLineSettings.getWorkingDirectory(), sb);
			}
		}
	}

	/**
	 * StringBuilder.append writes "null" for a null String, so a missing value prints as "Host :
	 * null" and does not throw. Example: appendEntry("Port", "8080", sb) adds "Port : 8080\n".
	 */
	private static void appendEntry(@Nullable String key, @Nullable String value, @NotNull StringBuilder sb) {
		sb.append(key).append(" : ").append(value).append("\n");
	}

	/**
	 * Only the value is quoted, so an empty value and a null value stay distinct: Root path : ""
	 * versus Root path : "null".
	 */
	private static void appendEscapedEntry(@Nullable String key, @Nullable String value, @NotNull StringBuilder sb) {
		sb.append(key).append(" : \"").append(value).append("\"\n");
	}

	/**
	 * Both sides are quoted, which suits path pairs where either side may be empty or contain
	 * spaces or colons.
	 */
	private static void appendEscapedMappingEntry(@Nullable String key, @Nullable String value, @NotNull StringBuilder sb) {
		sb.append("\"").append(key).append("\" : \"").append(value).append("\"\n");
	}
}
