/*
 * Runs Composer's clear-cache command for one config file and reports the result in the Composer
 * log. doPerformAction builds an executor through createExecutor and starts it. The executor's
 * overrides supply the command, summaries and titles. Its rerun generator keeps only the config
 * path and command prefix, so a rerun looks the file up again and calls createExecutor once more
 * under a rerun statistics place.
 */
package com.jetbrains.php.composer.actions;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableNotNullFunction;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.ComposerRunningData;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.statistics.ComposerActionStatistics;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerClearCacheAction extends ComposerAbstractAction {

  @NonNls
  public static final String ID = "ComposerClearCacheAction";

  @Override
  protected void doPerformAction(@NotNull Project project, @NotNull VirtualFile configFile, @NotNull String placeForStatistics) {
    // Runs without prompts, keeps ANSI colouring and asks for verbose output; the running data
    // comes from the project's ComposerDataService.
    ComposerCommandExecutor commandExecutor = createExecutor(project, ComposerDataService.getInstance(project),
                                                             configFile, "--no-interaction --ansi --verbose", placeForStatistics);

    commandExecutor.execute();
  }

  @NotNull
  protected static ComposerCommandExecutor createExecutor(@NotNull Project project,
                                                          @NotNull ComposerRunningData runningData,
                                                          @NotNull VirtualFile configFile,
                                                          @Nullable String commandLineOptions,
                                                          @NotNull String placeForStatistics) {
    // Statistics record the action as clear-cache with no options, together with the place that
    // triggered it.
    final ComposerActionStatistics actionStatistics = ComposerActionStatistics.createWithoutOptions("clear-cache", placeForStatistics);
    ComposerActionCommandExecutor.WithConfig commandExecutor =
      new ComposerActionCommandExecutor.WithConfig(project, runningData, configFile, commandLineOptions, actionStatistics, true, false) {
        @Override
        @NotNull
        protected List<String> getBasicCommand() {
          // ComposerUtils builds the command from the running data and the clear-cache subcommand.
          return ComposerUtils.getSimpleBasicCommand(runningData, "clear-cache");
        }

        @Override
        protected ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> getExecutorGenerator() {
          // The path and command prefix are read when the generator is requested, so a rerun uses
          // these captured values rather than the VirtualFile or later running data.
          String configFilePath = configFile.getPath();
          List<String> beginning = myRunningData.getComposerCommandBeginning();
          // Because the lambda is passed as the ComposerRunningData, that type must have a single
          // abstract method; here it just returns the captured prefix list.
          return createExecutorGenerator(() -> beginning, configFilePath, commandLineOptions);
        }

        @Override
        protected ComposerLogMessageBuilder.SummaryMessage createSuccessfulSummary() {
          return new ComposerLogMessageBuilder.SummaryMessage("Composer cache is successfully cleared.");
        }

        @Override
        protected ComposerLogMessageBuilder.SummaryMessage createFailureSummary() {
          return new ComposerLogMessageBuilder.SummaryMessage("Composer failed to clear cache.");
        }

        @Override
        protected String getProgressTitle() {
          return "Clearing Cache";
        }

        @Override
        protected String getActionName() {
          return "clear-cache";
        }

        @Override
        @Nls(capitalization = Nls.Capitalization.Title)
        @NotNull
        protected String getTaskTitle() {
          // Task title and progress title share one string.
          return getProgressTitle();
        }
      };
    return commandExecutor;
  }

  // Builds a rerun generator that looks the config file up again by its path.
  @NotNull
  private static ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> createExecutorGenerator(@NotNull ComposerRunningData data,
                                                                                                                        @NotNull String configFilePath,
                                                                                                                        @Nullable String commandLineOptions) {
    return project -> {
      // findFileByPath may return null if the file was removed since the first run, so the result
      // goes through checkFileExists before createExecutor, whose file parameter is @NotNull.
      final VirtualFile generatorConfigFile = LocalFileSystem.getInstance().findFileByPath(configFilePath);
      ComposerCommandExecutor.checkFileExists(configFilePath, generatorConfigFile);
      // The rerun is counted under the fixed place "ComposerLog Rerun" instead of the original
      // caller's place.
      return createExecutor(project, data, generatorConfigFile, commandLineOptions, "ComposerLog Rerun");
    };
  }
}
