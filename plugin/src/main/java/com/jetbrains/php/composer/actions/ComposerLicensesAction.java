/*
 * Runs composer licenses for one composer.json, using the verbose default options. The structure
 * mirrors the install action. doPerformAction builds an executor and executes it. createExecutor
 * returns an anonymous WithConfig executor with the licenses command, fixed English titles and
 * summaries, and a rerun generator. The generator captures the config path and the command
 * beginning, and later resolves the file again to build a fresh executor.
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

public class ComposerLicensesAction extends ComposerAbstractAction {
  /**
   * The action id string is exposed as a public constant so other code can refer to the action by
   * it.
   */
  public static final @NonNls String ID = "ComposerLicensesAction";

  @Override
  protected void doPerformAction(@NotNull Project project, @NotNull VirtualFile configFile, @NotNull String placeForStatistics) {
    // The options are the constant "--no-interaction --ansi --verbose", the default set with
    // --verbose added, not a value stored per project.
    ComposerCommandExecutor executor = createExecutor(project, ComposerDataService.getInstance(project), configFile,
                                                      ComposerOptionsManager.DEFAULT_VERBOSE_COMMAND_LINE_OPTIONS, placeForStatistics);
    executor.execute();
  }

  @NotNull
  protected static ComposerCommandExecutor createExecutor(@NotNull Project project, @NotNull ComposerRunningData runningData,
                                                          @NotNull VirtualFile configFile, @Nullable String commandLineOptions,
                                                          @NotNull String placeForStatistics) {
    // The statistics event carries the command name "licenses" and the invoking place, without
    // options.
    ComposerActionStatistics actionStatistics = ComposerActionStatistics
      .createWithoutOptions("licenses", placeForStatistics);
    // The two boolean flags are passed as false, true, the reverse of the install action's values.
    return new ComposerActionCommandExecutor.WithConfig(project, runningData, configFile, commandLineOptions, actionStatistics, false,
                                                        true) {
      @Override
      protected ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> getExecutorGenerator() {
        // The values are captured when the generator is created, so later reruns do not read
        // running data from this executor.
        String configFilePath = configFile.getPath();
        List<String> beginning = myRunningData.getComposerCommandBeginning();
        // The lambda acts as the rerun's ComposerRunningData and always returns the beginning list
        // captured just above.
        return createExecutorGenerator(() -> beginning, configFilePath, commandLineOptions);
      }

      @Override
      protected @NotNull List<String> getBasicCommand() {
        return ComposerUtils.getSimpleBasicCommand(runningData, "licenses");
      }

      @Override
      protected String getProgressTitle() {
        return "Listing licenses";
      }

      @Override
      protected String getActionName() {
        return "licenses";
      }

      @NotNull
      @Override
      @Nls(capitalization = Nls.Capitalization.Title)
      protected String getTaskTitle() {
        return "Listing Licenses";
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createSuccessfulSummary() {
        // Here the leading text goes to the SummaryMessage constructor instead of appendText, and
        // the link to myComposerJson follows it.
        return new ComposerLogMessageBuilder.SummaryMessage("Successfully listed licenses for ")
          .appendLink(myComposerJson, myProject)
          .appendText(".");
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createFailureSummary() {
        return new ComposerLogMessageBuilder.SummaryMessage("Composer failed to list licenses for ")
          .appendLink(myComposerJson, myProject)
          .appendText(".");
      }
    };
  }


  @NotNull
  private static ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> createExecutorGenerator(@NotNull ComposerRunningData data,
                                                                                                                        @NotNull String configFilePath,
                                                                                                                        @Nullable String commandLineOptions) {
    return project -> {
      // The lookup can return null if the file is gone by rerun time. checkFileExists receives
      // that result together with the path before the file is used.
      VirtualFile generatorConfigFile = LocalFileSystem.getInstance().findFileByPath(configFilePath);
      ComposerCommandExecutor.checkFileExists(configFilePath, generatorConfigFile);
      // Reruns are tagged with the place "ComposerLog Rerun" and reuse the options the first
      // executor was given.
      return createExecutor(project, data, generatorConfigFile, commandLineOptions, "ComposerLog Rerun");
    };
  }
}
