/*
 * Runs composer install for one composer.json: doPerformAction builds an executor with the fixed
 * default options and starts it at once. createExecutor returns an anonymous WithConfig executor
 * that supplies the install command, the titles, the log summaries and a generator for rerunning
 * the command. The generator keeps only the config file's path and the command beginning. On each
 * rerun it looks the file up again and calls createExecutor anew. Once a run ends, successful or
 * not, refreshVendorDir is called for the config file.
 */
package com.jetbrains.php.composer.actions;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableNotNullFunction;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.ComposerRunningData;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.statistics.ComposerActionStatistics;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerInstallAction extends ComposerAbstractAction {

  @Override
  protected void doPerformAction(@NotNull Project project, @NotNull VirtualFile configFile, @NotNull String placeForStatistics) {
    // The project's ComposerDataService serves as the running data, and the options are the
    // constant "--no-interaction --ansi", not a value read from ComposerOptionsManager's stored
    // per-command options.
    ComposerCommandExecutor commandExecutor = createExecutor(project, ComposerDataService.getInstance(project), configFile,
                                                             ComposerOptionsManager.DEFAULT_COMMAND_LINE_OPTIONS, placeForStatistics);
    commandExecutor.execute();
  }

  @NotNull
  protected static ComposerCommandExecutor createExecutor(@NotNull Project project, @NotNull ComposerRunningData runningData,
                                                          @NotNull VirtualFile configFile, @Nullable String commandLineOptions,
                                                          @NotNull String placeForStatistics) {
    // Statistics record the command name "install" and the place the action came from, but no
    // options.
    ComposerActionStatistics statistics = ComposerActionStatistics
      .createWithoutOptions("install", placeForStatistics);
    // Each call builds a new anonymous executor, so a rerun through the generator gets its own
    // executor rather than reusing this one.
    return new ComposerActionCommandExecutor.WithConfig(project, runningData, configFile, commandLineOptions, statistics, true, false) {
      @Override
      protected ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> getExecutorGenerator() {
        // The path and the command beginning are read when the generator is requested, not when a
        // rerun happens, so the rerun uses these captured values.
        String configFilePath = configFile.getPath();
        List<String> beginning = myRunningData.getComposerCommandBeginning();
        // The lambda is passed where ComposerRunningData is expected and returns the captured
        // beginning list.
        return createGenerator(() -> beginning, configFilePath, commandLineOptions);
      }

      @Override
      protected String getActionName() {
        return PhpBundle.message("framework.composer.install.action.name");
      }

      @NotNull
      @Override
      @Nls(capitalization = Nls.Capitalization.Title)
      protected String getTaskTitle() {
        return "Install Composer Packages";
      }

      @Override
      protected @NotNull List<String> getBasicCommand() {
        return ComposerUtils.getSimpleBasicCommand(runningData, "install");
      }

      @Override
      protected String getProgressTitle() {
        return PhpBundle.message("framework.composer.install.task.title");
      }

      @Override
      protected void onFinish(boolean success) {
        // The base finish handling runs first, and the vendor refresh follows whatever the value
        // of success.
        super.onFinish(success);
        ComposerUtils.refreshVendorDir(configFile);
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createSuccessfulSummary() {
        // The summary links myComposerJson in the project's log, so the user can go from the
        // message to the file.
        return new ComposerLogMessageBuilder.SummaryMessage().appendText("All packages for ").appendLink(myComposerJson, myProject).appendText(" have been installed.");
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createFailureSummary() {
        return new ComposerLogMessageBuilder.SummaryMessage().appendText("Failed to install packages for  ").appendLink(myComposerJson, myProject).appendText(".");
      }
    };
  }

  @NotNull
  private static ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> createGenerator(@NotNull ComposerRunningData data,
                                                                                                                @NotNull String configFilePath,
                                                                                                                @Nullable String commandLineOptions) {
    return project -> {
      // The file is resolved by path again because a rerun can happen long after the first run.
      // checkFileExists gets both the path and the lookup result, which may be null, before the
      // file reaches createExecutor.
      VirtualFile generatorConfigFile = LocalFileSystem.getInstance().findFileByPath(configFilePath);
      ComposerCommandExecutor.checkFileExists(configFilePath, generatorConfigFile);
      // A rerun keeps the first run's options but is recorded under the place "ComposerLog Rerun",
      // not the original place.
      return createExecutor(project, data, generatorConfigFile, commandLineOptions, "ComposerLog Rerun");
    };
  }
}
