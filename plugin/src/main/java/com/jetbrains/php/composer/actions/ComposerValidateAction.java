/*
 * Runs composer validate for a composer.json after the user picks validation checks in a dialog.
 * doPerformAction reads the options stored for this project, command and file, and shows
 * ComposerValidateDialog preloaded with them. It then saves what the user confirmed and builds and
 * starts the executor. createExecutor returns an anonymous executor that supplies the validate
 * command, the titles and the summaries. Its rerun generator keeps the command beginning captured
 * at that time, the file path and the options, and rebuilds the executor through createExecutor
 * when the log asks for a rerun.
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

public class ComposerValidateAction extends ComposerAbstractAction {

  @NonNls
  public static final String ID = "ComposerValidateAction";

  public ComposerValidateAction() {
  }

  @Override
  protected void doPerformAction(@NotNull Project project, @NotNull VirtualFile configFile, @NotNull  String placeForStatistics) {
    // This may be null when nothing was stored. The dialog treats null as empty, which leaves the
    // lock and publish checks on and the other two off.
    final String options =
      ComposerOptionsManager.getCommandLineOptions(project, ComposerOptionsManager.Command.VALIDATE, configFile);
    ComposerValidateDialog dialog = new ComposerValidateDialog(project);
    dialog.setCommandLineOptions(options);
    // Cancelling returns before the options are saved, so nothing runs and the stored options, and
    // with them the next dialog, stay as they were.
    if (!dialog.showAndGet()) {
      return;
    }

    // The dialog always rebuilds the full string, including "--no-interaction --ansi --verbose",
    // so what is stored is exactly what is run.
    String commandLineOptions = dialog.getCommandLineOptions();
    // The options are saved before the run, so the next time the dialog opens it starts from these
    // choices, even if this run fails.
    ComposerOptionsManager.setCommandLineOptions(project, ComposerOptionsManager.Command.VALIDATE, configFile, commandLineOptions);

    ComposerCommandExecutor commandExecutor =
      createExecutor(project, ComposerDataService.getInstance(project), configFile, commandLineOptions, placeForStatistics);
    commandExecutor.execute();
  }

  @NotNull
  protected static ComposerCommandExecutor createExecutor(@NotNull final Project project,
                                                          @NotNull final ComposerRunningData runningData,
                                                          @NotNull final VirtualFile configFile,
                                                          @Nullable final String commandLineOptions,
                                                          @NotNull String placeForStatistics) {
    // Statistics record only the action name and the place; the chosen options are not recorded
    // here.
    final ComposerActionStatistics actionStatistics =
      ComposerActionStatistics.createWithoutOptions("validate", placeForStatistics);
    @SuppressWarnings("UnnecessaryLocalVariable")
    ComposerCommandExecutor commandExecutor =
      new ComposerActionCommandExecutor.WithConfig(project, runningData, configFile, commandLineOptions, actionStatistics, false, true) {
        @NotNull
        @Override
        protected List<String> getBasicCommand() {
          return ComposerUtils.getSimpleBasicCommand(runningData, "validate");
        }

        @Override
        protected ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> getExecutorGenerator() {
          String configFilePath = configFile.getPath();
          // the rerun uses the command beginning captured at this moment
          List<String> cmd = myRunningData.getComposerCommandBeginning();
          // The lambda acts as the ComposerRunningData of the rerun and returns the list captured
          // above. A rerun therefore keeps this run's command beginning and options, not the
          // dialog's later state.
          return createExecutorGenerator(() -> cmd, configFilePath, commandLineOptions);
        }

        @Override
        protected ComposerLogMessageBuilder.SummaryMessage createSuccessfulSummary() {
          return new ComposerLogMessageBuilder.SummaryMessage("Composer found no errors in ").appendLink(myComposerJson, myProject).appendText(".");
        }

        @Override
        protected ComposerLogMessageBuilder.SummaryMessage createFailureSummary() {
          return new ComposerLogMessageBuilder.SummaryMessage("Composer found errors in ").appendLink(myComposerJson, myProject).appendText(".");
        }

        @Override
        protected String getProgressTitle() {
          return "Validating";
        }

        @Override
        protected String getActionName() {
          return "validate";
        }

        @Override
        @Nls(capitalization = Nls.Capitalization.Title)
        @NotNull
        protected String getTaskTitle() {
          return "Validating";
        }
      };
    return commandExecutor;
  }

  @NotNull
  private static ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException>
  createExecutorGenerator(@NotNull final ComposerRunningData data,
                          @NotNull final String configFilePath,
                          @Nullable final String commandLineOptions) {
    // This is evaluated at rerun time. The path is resolved again at that moment and passed to
    // checkFileExists, then createExecutor builds a fresh executor tagged as a log rerun.
    return generatorProject -> {
      final VirtualFile generatorConfigFile = LocalFileSystem.getInstance().findFileByPath(configFilePath);
      ComposerCommandExecutor.checkFileExists(configFilePath, generatorConfigFile);
      return createExecutor(generatorProject, data, generatorConfigFile, commandLineOptions, "ComposerLog Rerun");
    };
  }
}
