/*
 * Runs Composer's diagnose command for a chosen composer.json and reports the result in the
 * Composer log. doPerformAction builds an executor through createExecutor and starts it at once,
 * with no dialog and a fixed option string. createExecutor returns an anonymous
 * ComposerActionCommandExecutor.WithConfig whose overrides supply the command, the summary texts
 * and the titles. Its executor generator captures the config path and command prefix, so a rerun
 * from the log can rebuild an equivalent executor through the same createExecutor.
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

public class ComposerDiagnoseAction extends ComposerAbstractAction {

  @NonNls public static final String ID = "ComposerDiagnoseAction";

  @Override
  protected void doPerformAction(@NotNull Project project, @NotNull VirtualFile configFile, @NotNull String placeForStatistics) {
    // Diagnose never asks for or saves options; every run uses this constant string, which is also
    // the prefix that the dump-autoload dialog always emits.
    ComposerCommandExecutor commandExecutor =
      createExecutor(project, ComposerDataService.getInstance(project), configFile, "--no-interaction --ansi --verbose", placeForStatistics);
    commandExecutor.execute();
  }

  @NotNull
  protected static ComposerCommandExecutor createExecutor(@NotNull Project project,
                                                          @NotNull final ComposerRunningData runningData,
                                                          @NotNull VirtualFile configFile,
                                                          @Nullable final String commandLineOptions,
                                                          @NotNull String placeForStatistics) {
    // Statistics are recorded under the command name "diagnose" together with the caller-supplied
    // place; reruns pass "ComposerLog Rerun" as that place.
    ComposerActionStatistics actionStatistics = ComposerActionStatistics.createWithoutOptions("diagnose", placeForStatistics);
    ComposerActionCommandExecutor.WithConfig executor = new ComposerActionCommandExecutor.WithConfig(project, runningData, configFile,
                                                                                                     commandLineOptions,
                                                                                                     actionStatistics,
                                                                                                     false, true) {

      @Override
      @NotNull
      protected List<String> getBasicCommand() {
        // Builds the command from the running data captured by the enclosing createExecutor call
        // plus the single subcommand word.
        return ComposerUtils.getSimpleBasicCommand(runningData, "diagnose");
      }

      @Override
      protected ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> getExecutorGenerator() {
        // Path and command prefix are read here, when the generator is requested, so a later rerun
        // uses these values even if the project's Composer settings have changed since.
        String configFilePath = configFile.getPath();
        final List<String> beginning = myRunningData.getComposerCommandBeginning();
        // The lambda serves as the ComposerRunningData for the rerun, always answering with the
        // list captured above.
        return createExecutorGenerator(() -> beginning, configFilePath, commandLineOptions);
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createSuccessfulSummary() {
        // Success and failure summaries differ only in wording; both link to the config file held
        // by the executor.
        return new ComposerLogMessageBuilder.SummaryMessage("Composer diagnosed no issues in ")
          .appendLink(myComposerJson, myProject)
          .appendText(".");
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createFailureSummary() {
        return new ComposerLogMessageBuilder.SummaryMessage("Composer diagnosed some issues in ")
          .appendLink(myComposerJson, myProject)
          .appendText(".");
      }

      @Override
      protected String getProgressTitle() {
        return "Diagnosing";
      }

      @Override
      protected String getActionName() {
        return "diagnose";
      }

      @Override
      @Nls(capitalization = Nls.Capitalization.Title)
      @NotNull
      protected String getTaskTitle() {
        return "Diagnosing";
      }
    };
    return executor;
  }

  @NotNull
  private static ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> createExecutorGenerator(@NotNull final ComposerRunningData runningData,
                                                                                                                        @NotNull final String configFilePath,
                                                                                                                        @Nullable final String commandLineOptions) {
    // The config file is looked up again by path when the rerun happens, because findFileByPath
    // returns null if the file no longer exists; checkFileExists is given the path and that result
    // before a new executor is built.
    return generatorProject -> {
      VirtualFile generatorConfigFile = LocalFileSystem.getInstance().findFileByPath(configFilePath);
      ComposerCommandExecutor.checkFileExists(configFilePath, generatorConfigFile);
      return createExecutor(generatorProject, runningData, generatorConfigFile, commandLineOptions, "ComposerLog Rerun");
    };
  }
}
