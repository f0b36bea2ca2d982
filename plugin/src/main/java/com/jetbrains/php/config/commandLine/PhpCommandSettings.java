/*
 * Builds the command line for a PHP binary or another tool by collecting the binary, options,
 * script, arguments, environment and working directory in a PhpCommandLineCommand. Script and path
 * arguments go through a PhpCommandLinePathProcessor as they are added, and any path the processor
 * says it cannot handle is recorded. For remote interpreters, hasInvalidPathArguments and
 * validateAndNotify turn that record into a warning that links to the path mapping settings.
 * createGeneralCommandLine reads the collected state at the time it is called, so every setup call
 * must come before it.
 */
package com.jetbrains.php.config.commandLine;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.PtyCommandLine;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.ext.CaseCollector;
import com.intellij.util.NotNullFunction;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpCommandLineCommand;
import com.jetbrains.php.config.PhpProjectConfigurable;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.run.PhpCommandLineSettings;
import com.jetbrains.php.run.PhpConfigurationOption;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import java.util.List;
import java.util.Map;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCommandSettings {
  /**
   * Applied to each argument only when the command runs through remote credentials.
   */
  private static final NotNullFunction<String, String> ESCAPER = StringUtil.escaper(true, null);
  /**
   * Added by the two-argument createHelperCommand, so those helper runs start with Xdebug remote
   * debugging turned off.
   */
  private static final String DISABLE_XDEBUG_OPTION = "-dxdebug.remote_enable=0";
  /**
   * Shared zero-length result that getAdditionalMappings returns when no mapping was set.
   */
  private static final PathMappingSettings.PathMapping[] EMPTY_MAPPINGS = new PathMappingSettings.PathMapping[0];
  @Nullable
  private final PhpSdkAdditionalData myAdditionalData;
  @NotNull
  private final PhpCommandLinePathProcessor myPathProcessor;
  private final PhpCommandLineCommand myCommand;
  /**
   * Holds at most one extra mapping, because each setAdditionalMapping call replaces the previous
   * one.
   */
  private PathMappingSettings.PathMapping myAdditionalMappings = null;
  /**
   * Raw paths that the processor reported it cannot process. Duplicates are kept, and entries are
   * only read when the command is remote.
   */
  private final List<String> myInvalidPathArguments;

  public PhpCommandSettings(@NotNull String binary, @NotNull PhpCommandLinePathProcessor pathProcessor, @Nullable PhpSdkAdditionalData additionalData) {
    myCommand = PhpCommandLineCommand.create(binary);
    myPathProcessor = pathProcessor;
    myAdditionalData = additionalData;
    myInvalidPathArguments = new SmartList<>();
  }

  @NotNull
  public static PhpCommandSettings createHelperCommand(@NotNull String pathToBinary, boolean remote) {
    PhpCommandSettings command = new PhpCommandSettings(pathToBinary,
                                                        remote ? PhpCommandLinePathProcessor.IDENTICAL : PhpCommandLinePathProcessor.LOCAL,
                                                        null);
    command.addOption(DISABLE_XDEBUG_OPTION);
    return command;
  }

  /**
   * A helper command for the given binary, which may be a PHP binary or a tool run directly; no
   * Xdebug option is added, callers add what their binary understands.
   */
  @NotNull
  public static PhpCommandSettings createHelperCommand(@NotNull Project project, @NotNull String pathToBinary,
                                                       @NotNull PhpCommandLinePathProcessor pathProcessor,
                                                       @Nullable PhpSdkAdditionalData additionalData) {
    return new PhpCommandSettings(pathToBinary, pathProcessor, additionalData);
  }

  //Setup PhpCommand

  public void setScript(@NotNull String scriptPath) {
    setScript(scriptPath, true);
  }

  /**
   * When processScriptPath is false, the path is stored exactly as given and skips the
   * invalid-path check.
   */
  public void setScript(@NotNull String scriptPath, boolean processScriptPath) {
    String processedPath = processScriptPath ? processPathParameter(scriptPath) : scriptPath;
    myCommand.setScript(processedPath);
  }

  @NotNull
  private String processPathParameter(@NotNull String path) {
    if (!myPathProcessor.canProcess(path)) {
      myInvalidPathArguments.add(path);
    }
    return myPathProcessor.process(path);
  }

  public void addConfigurationOptions(@NotNull List<PhpConfigurationOption> options) {
    myCommand.addConfigurationOptions(options);
  }

  public void importCommandLineSettings(@NotNull PhpCommandLineSettings settings, @Nullable String defaultWorkingDir) {
    myCommand.importCommandLineSettings(settings, defaultWorkingDir);
  }

  public void setAdditionalMapping(@NotNull PathMappingSettings.PathMapping mapping) {
    myAdditionalMappings = mapping;
  }

  @NotNull
  public PathMappingSettings.PathMapping[] getAdditionalMappings() {
    // Each call returns a new one-element array, or the shared empty array when no mapping is set.
    return myAdditionalMappings == null ? EMPTY_MAPPINGS : new PathMappingSettings.PathMapping[] {myAdditionalMappings};
  }

  public void addEnvs(@NotNull Map<String, String> env) {
    myCommand.addEnvs(env);
  }

  public void addEnv(@NotNull final String name, @NotNull final String value) {
    myCommand.addEnv(name, value);
  }

  public void addArguments(@NotNull List<String> arguments) {
    myCommand.addArguments(arguments);
  }

  public void addArgument(@NotNull String arg) {
    myCommand.addArgument(arg);
  }

  public void addClassFqnArgument(@NotNull String fqn) {
    // Backslashes are doubled, so a namespaced name such as A\B is passed as A\\B.
    myCommand.addArgument(StringUtil.escapeBackSlashes(fqn));
  }

  public void addPathArgument(@NotNull String arg) {
    myCommand.addArgument(processPathParameter(arg));
  }

  public void addPathArgument(@NotNull String arg, @NotNull String suffix) {
    myCommand.addArgument(processPathParameter(arg) + suffix);
  }

  public void addRelativePathArgument(@NotNull String arg, @NotNull String baseDir) {
    addRelativePathArgument(arg, baseDir, "");
  }

  public void addRelativePathArgument(@NotNull String arg, @NotNull String baseDir, @NotNull String suffix) {
    // Only arg is recorded if it cannot be processed. baseDir is processed silently so that both
    // values are compared in the same path space.
    String path = processPathParameter(arg);
    String base = myPathProcessor.process(baseDir);
    // If the processed path is not under the base, nothing is added at all.
    if (FileUtil.isAncestor(base, path, false)) {
        // A drive-letter path (second character ':') uses '\' as the separator, and others use
        // '/'. For example, base /app and arg /app/src/a.php give "src/a.php".
        String relative = FileUtil.getRelativePath(base, path, path.length() > 1 && path.charAt(1) == ':' ? '\\' : '/');
        if (StringUtil.isNotEmpty(relative)) {
          myCommand.addArgument(relative + suffix);
        } else {
          // If the relative result is empty, the full processed path is used instead.
          myCommand.addArgument(path + suffix);
        }
    }
  }

  public void setWorkingDir(@Nullable String workingDir) {
    myCommand.setWorkingDirectory(workingDir);
  }

  /**
   * Returns this so that option calls can be chained.
   */
  public PhpCommandSettings addOption(@NotNull String option) {
    myCommand.addOption(option);
    return this;
  }
  //End Setup PhpCommand

  public boolean isRemote() {
    // Whether the command is remote depends only on the SDK data type. Null data counts as local.
    return myAdditionalData instanceof RemoteSdkAdditionalData;
  }

  @Nullable
  public PhpSdkAdditionalData getAdditionalData() {
    return myAdditionalData;
  }

  @NotNull
  public PhpCommandLinePathProcessor getPathProcessor() {
    return myPathProcessor;
  }

  public String getWorkingDirectory() {
    return myCommand.getWorkingDirectory();
  }

  public List<String> getArguments() {
    return myCommand.getArgs();
  }

  public GeneralCommandLine createGeneralCommandLine() {
    return createGeneralCommandLine(false);
  }

  /**
   * With withPty the command line is one meant for a pseudo-terminal.
   */
  public GeneralCommandLine createGeneralCommandLine(boolean withPty) {
    // The parameter order is fixed: options first, then the script, then the arguments.
    final GeneralCommandLine commandLine = withPty ? new PtyCommandLine() : new GeneralCommandLine();
    commandLine.setExePath(myCommand.getPhpBinary());
    final String workingDirectory = myCommand.getWorkingDirectory();
    if (workingDirectory != null) {
      // The working directory is stored raw and translated here at build time, unlike the script
      // and arguments, which are translated when they are added.
      String dir = myPathProcessor.process(workingDirectory);
      commandLine.withWorkDirectory(dir);
    }
    for (String option : myCommand.getOptions()) {
      commandLine.addParameter(option);
    }
    String scriptPath = myCommand.getScriptPath();
    if (scriptPath != null) {
      commandLine.addParameter(scriptPath);
    }
    // isRemote is evaluated first, so the cast only runs when the data is a
    // RemoteSdkAdditionalData.
    boolean bySsh = isRemote() && CaseCollector.useRemoteCredentials((RemoteSdkAdditionalData)getAdditionalData());
    // With remote credentials, each argument is escaped into a new list. Otherwise the command's
    // own argument list is passed unchanged.
    List<String> args = bySsh ? ContainerUtil.map(myCommand.getArgs(), ESCAPER) : myCommand.getArgs();
    commandLine.addParameters(args);
    commandLine.withEnvironment(myCommand.getEnvs());
    // CONSOLE inherits the parent environment when the command asks to pass parent environment
    // variables. NONE starts with only the collected variables.
    commandLine.withParentEnvironmentType(
      myCommand.isPassParentEnvs() ? GeneralCommandLine.ParentEnvironmentType.CONSOLE : GeneralCommandLine.ParentEnvironmentType.NONE);
    return commandLine;
  }

  public boolean hasInvalidPathArguments() {
    // Local commands never report, even if the processor rejected some paths.
    return isRemote() && !myInvalidPathArguments.isEmpty();
  }

  public void validateAndNotify(@NotNull final Project project) {
    if (hasInvalidPathArguments()) {
      // The assertion holds because hasInvalidPathArguments implies isRemote, which requires
      // non-null data.
      assert myAdditionalData != null;
      PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
      StringBuilder source = new StringBuilder();
      // The message names the manager's mapping source when a manager exists, then joins " or at "
      // and the PHP settings section. Without a manager, only the PHP section is shown.
      if (manager != null) {
        source.append(manager.getPathMappingsSource(myAdditionalData));
      }
      String phpSection = PhpBundle.message("remote.interpreter.path.mappings.validation.php.section");
      if (source.length() > 0) {
        source.append(" or at ");
      }
      source.append(phpSection);
      String title = PhpBundle.message("remote.interpreter.path.mappings.validation.title");
      String message = PhpBundle.message("remote.interpreter.path.mappings.validation.message", source);
      NotificationListener listener = new NotificationListener() {
        @Override
        public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
          // Only an activated link whose description is "php_mappings" runs the fix from
          // PhpProjectConfigurable for this project. Other links are ignored.
          if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            String description = event.getDescription();
            if ("php_mappings".equals(description)) {
              PhpProjectConfigurable.createFix(project).run();
            }
          }
        }
      };
      PhpDebugUtil.showWarningNotification(project, title, message, listener);
    }
  }
}
