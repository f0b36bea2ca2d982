/*
 * Runs composer update for a composer.json with fixed options and no settings dialog, reporting
 * progress and a summary linked to that file. doPerformAction builds the executor through
 * createExecutor and starts it at once. createExecutor returns an anonymous executor that supplies
 * the update command, the titles, the summaries and a finish hook. For a rerun,
 * getExecutorGenerator captures the current command beginning and hands it to createGenerator.
 * That generator's function later looks the config file up again by path and calls createExecutor
 * once more, tagged for statistics as a rerun from the log.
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

public class ComposerUpdateAction extends ComposerAbstractAction {

  public ComposerUpdateAction() {
  }

  @Override
  protected void doPerformAction(@NotNull Project project, @NotNull VirtualFile configFile, @NotNull  String placeForStatistics) {
    // The options "--no-interaction --ansi" are fixed here, so unlike validate, update reads and
    // saves no stored per-project options.
    ComposerCommandExecutor commandExecutor =
      createExecutor(project, ComposerDataService.getInstance(project), configFile, "--no-interaction --ansi", placeForStatistics);
    commandExecutor.execute();
  }

  /**
   * The first run and every rerun both build their executor here; placeForStatistics is recorded
   * with the "updateAll" action, so the two can be told apart.
   */
  @NotNull
  protected static ComposerCommandExecutor createExecutor(@NotNull final Project project,
                                                          @NotNull ComposerRunningData runningData,
                                                          @NotNull VirtualFile configFile,
                                                          @Nullable String commandLineOptions,
                                                          @NotNull String placeForStatistics) {
    @SuppressWarnings("UnnecessaryLocalVariable")
    ComposerCommandExecutor commandExecutor = new ComposerActionCommandExecutor.WithConfig(project, runningData, configFile,
                                                                                           commandLineOptions,
                                                                                           ComposerActionStatistics.createWithoutOptions(
                                                                                             "updateAll", placeForStatistics),
                                                                                           true, false) {
      @NotNull
      @Override
      protected List<String> getBasicCommand() {
        return ComposerUtils.getSimpleBasicCommand(runningData, "update");
      }

      @Override
      protected String getProgressTitle() {
        return PhpBundle.message("framework.composer.update.task.title");
      }

      @Override
      protected String getActionName() {
        return PhpBundle.message("framework.composer.update.action.name");
      }

      @Override
      protected void onFinish(boolean isSuccess) {
        // The superclass step runs first, and the vendor directory refresh follows whether
        // isSuccess is true or false, since the flag is not checked here.
        super.onFinish(isSuccess);
        ComposerUtils.refreshVendorDir(configFile);
      }

      @Override
      protected ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> getExecutorGenerator() {
        // the rerun uses the command beginning captured at this moment
        List<String> cmd = myRunningData.getComposerCommandBeginning();
        // The lambda acts as the ComposerRunningData for the rerun, so the rerun's running data
        // returns the list captured above. Only the config file's path string is kept, not the
        // VirtualFile.
        return createGenerator(() -> cmd, configFile.getPath(), commandLineOptions);
      }

      @Override
      @Nls(capitalization = Nls.Capitalization.Title)
      @NotNull
      protected String getTaskTitle() {
        return "Update Composer Packages";
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createSuccessfulSummary() {
        return new ComposerLogMessageBuilder.SummaryMessage().appendText("All packages for ").appendLink(myComposerJson, myProject).appendText(" have been updated.");
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createFailureSummary() {
        return new ComposerLogMessageBuilder.SummaryMessage().appendText("Failed to update packages for  ").appendLink(myComposerJson, myProject).appendText(".");
      }
    };
    return commandExecutor;
  }

  @NotNull
  private static ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException>
  createGenerator(final ComposerRunningData data, final String configFilePath, final String commandLineOptions) {
    // This runs when the rerun happens, not when the generator is built. The file is resolved by
    // path at that moment and passed to checkFileExists, then createExecutor builds a fresh
    // executor with the same options.
    return generatorProject -> {
      final VirtualFile configFile = LocalFileSystem.getInstance().findFileByPath(configFilePath);
      ComposerCommandExecutor.checkFileExists(configFilePath, configFile);
      return createExecutor(generatorProject, data, configFile, commandLineOptions, "ComposerLog Rerun");
    };
  }
}
