/*
 * Builds the run profile for re-running failed Behat tests from a finished test console. The
 * profile wraps the original Behat run configuration, and its getState resolves the project's PHP
 * interpreter and Behat settings. It then picks the rerun argument by Behat version: versions
 * below 3 get a file listing the failed tests' containers, passed as --rerun=path, while any other
 * version gets a bare --rerun. The command is then built with these arguments and the run is
 * handed back to the configuration's own getState.
 */
package com.jetbrains.php.behat.actions;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.testframework.AbstractTestProxy;
import com.intellij.execution.testframework.actions.AbstractRerunFailedTestsAction;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentContainer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.codeStyle.NameUtil;
import com.intellij.util.LineSeparator;
import com.intellij.util.PathUtil;
import com.intellij.util.SmartList;
import com.jetbrains.php.behat.BehatBundle;
import com.jetbrains.php.behat.BehatCommandCreator;
import com.jetbrains.php.behat.BehatSettings;
import com.jetbrains.php.behat.BehatSettingsManager;
import com.jetbrains.php.behat.run.BehatRunConfiguration;
import com.jetbrains.php.behat.version.BehatVersionCache;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandSettings;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.run.PhpExecutionUtil;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BehatRerunFailedTestsAction extends AbstractRerunFailedTestsAction {
  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.behat.actions.BehatRerunFailedTestsAction");
  private static final String RERUN = "--rerun";
  /**
   * via {@link com.intellij.psi.codeStyle.NameUtil#nameToWords} all words will be sparated only by '_' symbol
   */
  public static final String BEHAT_RERUN_CACHE_DIR = "phpstorm_behat_rerun";

  /**
   * init stores the console properties in myConsoleProperties, which getRunProfile later reads to
   * find the configuration to re-run.
   */
  public BehatRerunFailedTestsAction(@NotNull ComponentContainer componentContainer, SMTRunnerConsoleProperties consoleProperties) {
    super(componentContainer);
    init(consoleProperties);
  }

  @Nullable
  @Override
  protected MyRunProfile getRunProfile(@NotNull ExecutionEnvironment environment) {
    final RunProfile runProfile = myConsoleProperties.getConfiguration();

    // Only Behat configurations can be re-run here; any other profile is logged and yields no
    // profile, so nothing is launched.
    if (!(runProfile instanceof BehatRunConfiguration)) {
      LOG.warn(BehatBundle.message("php.behat.run.configuration.rerun.incorrect.configuration", runProfile.getClass()));
      return null;
    }

    final BehatRunConfiguration runConfiguration = (BehatRunConfiguration)runProfile;

    return new MyRunProfile(runConfiguration) {
      @Override
      @NotNull
      public Module[] getModules() {
        return Module.EMPTY_ARRAY;
      }

      @Override
      public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) throws ExecutionException {
        BehatRunConfiguration runConfig = (BehatRunConfiguration)getPeer();
        final Project project = runConfig.getProject();

        final PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
        // A missing interpreter or missing Behat settings makes getState return null instead of
        // throwing.
        if (interpreter == null) {
          return null;
        }

        final BehatSettings settings = BehatSettingsManager.getInstance(project).getSettingsByInterpreter(interpreter);
        if (settings == null) {
          return null;
        }

        List<String> fileArguments = new SmartList<String>();
        final BehatVersionCache versionCache = BehatVersionCache.getInstance(project);
        final String version = versionCache.getVersion(settings.getDefaultName(project));
        // The comparison is on strings, so for "2.5" the first characters '3' and '2' give a
        // positive result and the file route is taken. For "3.0", "3" is a shorter prefix and the
        // result is negative, so the else branch runs. A null or empty version also goes to the
        // else branch.
        if (StringUtil.isNotEmpty(version) && "3".compareTo(version) > 0) {
          String filePath = writeFailedTestsToFile(interpreter, runConfig);
          // If the file could not be written, no rerun argument is added and the command is built
          // without one.
          if (StringUtil.isNotEmpty(filePath)) {
            fileArguments.add(RERUN + "=" + filePath);
          }
        }
        else {
          fileArguments.add(RERUN);
        }

        final Map<String, String> envParams = Collections.emptyMap();
        final BehatRunConfiguration.Settings runConfigurationSettings = (BehatRunConfiguration.Settings)runConfig.getSettings();
        final PhpCommandSettings behatCommandSettings =
          BehatCommandCreator.createCommand(project, "behat.php", runConfigurationSettings, envParams, fileArguments, version, false);
        // A null command from the creator ends the launch with a null state.
        if (behatCommandSettings == null) {
          return null;
        }

        return runConfig.getState(environment, behatCommandSettings);
      }
    };
  }

  @Nullable
  private String writeFailedTestsToFile(@NotNull PhpInterpreter interpreter, @NotNull BehatRunConfiguration runConfig) throws ExecutionException {
    final Project project = runConfig.getProject();
    final List<AbstractTestProxy> tests = getFailedTests(project);
    StringBuilder result = new StringBuilder();
    // Remote interpreters always get LF line endings, while local ones use the system separator.
    final String lineSeparator =
      interpreter.isRemote() ? LineSeparator.LF.getSeparatorString() : LineSeparator.getSystemLineSeparator().getSeparatorString();
    for (AbstractTestProxy proxy : tests) {
      if (proxy.isLeaf()) {
        AbstractTestProxy parent = proxy.getParent();
        if (parent != null) {
          final String locationUrl = parent.getLocationUrl();
          final String path = StringUtil.isEmpty(locationUrl) ? null : PathUtil.toPresentableUrl(locationUrl);
          // A parent with no location is logged and left out, so the file may end up empty.
          if (StringUtil.isEmpty(path)) {
            LOG.warn(BehatBundle.message("php.behat.run.configuration.rerun.empty.test.path", proxy.getName(), locationUrl));
          }
          else {
            result.append(path).append(lineSeparator);
          }
        }
      }
    }

    // The file name comes from the run configuration's name, split into words joined by '_'. Each
    // configuration therefore gets its own file name, and repeated reruns of one configuration use
    // the same name.
    final String words = StringUtil.join(NameUtil.nameToWords(runConfig.getName()), "_");
    String privateTestPath = BEHAT_RERUN_CACHE_DIR + "_" + words;
    // A remote interpreter needs the remote interpreter manager to create the file. Without it, an
    // ExecutionException is thrown and propagates out of getState.
    if (interpreter.isRemote()) {
      final PhpRemoteInterpreterManager remoteInterpreterManager = PhpRemoteInterpreterManager.getInstance();
      if (remoteInterpreterManager != null) {
        return remoteInterpreterManager.createRemoteFile(project, interpreter.getPhpSdkAdditionalData(), privateTestPath, result.toString());
      }
      throw new ExecutionException("Remote interpreter can't be executed. Please enable the PHP Remote Interpreter plugin.");
    }

    try {
      VirtualFile virtualFile = PhpExecutionUtil.getScriptFile(privateTestPath, result.toString());
      return virtualFile.getPath();
    }
    catch (ExecutionException e) {
      LOG.warn(BehatBundle.message("php.behat.run.configuration.rerun.failed.to.create.files"), e);
    }

    return null;
  }
}
