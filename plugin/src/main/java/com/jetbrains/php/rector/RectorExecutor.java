/*
 * Builds PHP interpreter command lines that run the project's Composer vendor rector executable,
 * either as a JSON dry run over the configured paths or as the init subcommand. Both builders go
 * through createCommandSettings, which locates the executable, requires a configured project
 * interpreter and applies the working directory passed to the constructor. When the executable
 * file is missing, it shows an error notification with an action that installs rector/rector
 * through Composer, and then throws ExecutionException.
 */
package com.jetbrains.php.rector;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.encoding.EncodingManager;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.actions.ComposerRequirePackageAction;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandLinePathProcessor;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.commandLine.PhpCommandSettingsBuilder;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.rector.run.RectorRunConfiguration;
import com.jetbrains.php.rector.run.RectorRunConfigurationOptions;
import com.jetbrains.php.run.PhpRunConfiguration;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

public class RectorExecutor {
  private static final String RECTOR_PACKAGE = "rector/rector";
  private static final String RECTOR_EXE = "rector";

  /**
   * Working directory applied to every command this instance builds.
   */
  private final String myWorkingDir;

  public RectorExecutor(String workingDir) {
    myWorkingDir = workingDir;
  }

  /**
   * Arguments follow a fixed order: optional process plus each path, optional --config, then
   * --output-format=json --dry-run, then the user's extra options. For example, paths src and
   * tests with config rector.php give "process src tests --config rector.php --output-format=json
   * --dry-run" after path processing.
   */
  public ProcessHandler createDryRunRectorHandler(Project project,
                                                  RectorRunConfiguration configuration,
                                                  RectorRunConfigurationOptions options)
    throws ExecutionException {
    final String additionalArgs = options.getAdditionalOptions();
    final String rectorConfig = options.getRectorConfigPath();

    // The same settings object is passed to createProcessHandler, so the script and working
    // directory set in createCommandSettings carry over to the process.
    final PhpCommandSettings command = createCommandSettings(project, options);
    final GeneralCommandLine commandLine = command.createGeneralCommandLine();
    final PhpCommandLinePathProcessor pathProcessor = command.getPathProcessor();

    // Each path goes through the interpreter's path processor and is passed as its own argument.
    // The process subcommand is added only when the paths, joined by spaces, are non-empty.
    List<String> paths = ContainerUtil.map(options.getPathsToProcess(), (path) -> pathProcessor.process(path));
    String pathToProcess = StringUtil.join(paths, " ");
    if (StringUtil.isNotEmpty(pathToProcess)) {
      commandLine.withParameters("process");
      commandLine.addParameters(paths);
    }
    // The config path is mapped through the same path processor as the paths to process.
    if (StringUtil.isNotEmpty(rectorConfig)) {
      commandLine.withParameters("--config", pathProcessor.process(rectorConfig));
    }

    // JSON output and --dry-run are always present, so this handler reports proposed changes
    // instead of writing them to files.
    commandLine
      .withParameters("--output-format=json", "--dry-run")
      .withCharset(EncodingManager.getInstance().getDefaultCharset());
    if (StringUtil.isNotEmpty(additionalArgs)) {
      // Split on whitespace, honoring quoted values.
      commandLine.getParametersList().addParametersString(additionalArgs);
    }

    return configuration.createProcessHandler(project, command, false, commandLine);
  }
  
  /**
   * Passing null options means the executable lookup receives no config path.
   */
  public ProcessHandler createInitRectorHandler(Project project) throws ExecutionException {
    final PhpCommandSettings command = createCommandSettings(project, null);
    final GeneralCommandLine commandLine = command.createGeneralCommandLine();
    commandLine
      .withParameters("init")
      .withCharset(EncodingManager.getInstance().getDefaultCharset());

    return PhpRunConfiguration
      .createProcessHandler(project, command, false, false, commandLine);

  }
  
  @NotNull
  private PhpCommandSettings createCommandSettings(Project project, @Nullable RectorRunConfigurationOptions options)
    throws ExecutionException {
    // rectorConfig stays null when options is null, which is the init case.
    String rectorConfig = null;
    if (options != null) 
      rectorConfig = options.getRectorConfigPath();
    // The executable is resolved before the interpreter check, so a missing binary triggers its
    // notification even when no interpreter is configured.
    final String rectorBin = getRectorExecutablePath(project, rectorConfig);
    final PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
    if (interpreter == null) {
      throw new ExecutionException(PhpCommandSettingsBuilder.getInterpreterNotFoundError());
    }

    final PhpCommandSettings command = new PhpCommandSettingsBuilder(project, interpreter).build();
    command.setScript(rectorBin, true);
    command.setWorkingDir(myWorkingDir);

    return command;
  }

  @VisibleForTesting
  @NotNull
  public static String getRectorExecutablePath(Project project, @Nullable String rectorConfigPath) throws ExecutionException {
    final String path = findRectorExecutablePath(project, rectorConfigPath);
    // Existence is checked with java.io.File on the local file system.
    if (!new File(path).exists()) {
      sendExecutableNotFoundNotification(project, path);
      throw new ExecutionException(RectorBundle.message("rector.executable.not.found"));
    }
    return path;
  }

  @VisibleForTesting
  @NotNull
  public static String findRectorExecutablePath(Project project, @Nullable String rectorConfigPath) {
    // Delegates to the Composer vendor lookup, using the config path as context and rector as the
    // executable name; this method performs no existence check.
    return ComposerConfigUtils.findVendorExecutablePath(project, rectorConfigPath, RECTOR_EXE);
  }

  /**
   * Clicking the install action runs a Composer require of rector/rector and then expires the
   * notification, so its action cannot be used again.
   */
  private static void sendExecutableNotFoundNotification(@NotNull Project project, String path) {
    final Notification errorNotification = new Notification(
      "RectorRunError",
      RectorBundle.message("notification.rector.run.error"),
      RectorBundle.message("rector.executable.not.found.message", path),
      NotificationType.ERROR);

    final AnAction installAction = new DumbAwareAction(RectorBundle.message("rector.executable.not.found.install.quick.fix", path)) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        final ComposerRequirePackageAction requireAction = new ComposerRequirePackageAction(RECTOR_PACKAGE, true);
        requireAction.actionPerformed(e);
        errorNotification.expire();
      }
    };
    errorNotification.addAction(installAction);
    Notifications.Bus.notify(errorNotification, project);
  }
}
