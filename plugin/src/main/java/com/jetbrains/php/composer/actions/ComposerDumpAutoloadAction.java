/*
 * Runs Composer's dump-autoload command after the user confirms options in
 * ComposerDumpAutoloadDialog. doPerformAction loads the options last stored for this project and
 * config file, shows them in the dialog, stores the edited string and only then builds and starts
 * the executor. createExecutor wires an anonymous ComposerActionCommandExecutor.WithConfig with
 * the subcommand, log summaries and titles. A rerun from the log goes through the generator, which
 * reuses the options of the original run without showing the dialog again.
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

public class ComposerDumpAutoloadAction extends ComposerAbstractAction {

  @NonNls public static final String ID = "ComposerDumpAutoloadAction";

  @Override
  protected void doPerformAction(@NotNull Project project, @NotNull VirtualFile configFile, @NotNull String placeForStatistics) {
    // Options are stored per project, command and config file, so each composer.json keeps its own
    // previous choices to prefill the dialog.
    String options = ComposerOptionsManager.getCommandLineOptions(project, ComposerOptionsManager.Command.DUMP_AUTOLOAD, configFile);

    ComposerDumpAutoloadDialog dialog = new ComposerDumpAutoloadDialog(project);
    dialog.setCommandLineOptions(options);
    boolean ok = dialog.showAndGet();
    // Cancelling the dialog ends the action here: nothing is stored and Composer is not run.
    if (!ok) {
      return;
    }
    options = dialog.getCommandLineOptions();
    // Storing happens before execution so the next invocation prefills the dialog with these
    // choices even if the run then fails.
    ComposerOptionsManager.setCommandLineOptions(project, ComposerOptionsManager.Command.DUMP_AUTOLOAD, configFile, options);

    // The string passed on is the dialog's output, which always starts with "--no-interaction
    // --ansi --verbose" followed by the selected flags.
    ComposerCommandExecutor commandExecutor =
      createExecutor(project, ComposerDataService.getInstance(project), configFile, options, placeForStatistics);
    commandExecutor.execute();
  }

  @NotNull
  protected static ComposerCommandExecutor createExecutor(@NotNull Project project,
                                                          @NotNull final ComposerRunningData runningData,
                                                          @NotNull VirtualFile configFile,
                                                          @Nullable final String commandLineOptions,
                                                          @NotNull String placeForStatistics) {
    // Statistics use the subcommand name "dump-autoload"; the options themselves are not attached
    // to the statistics.
    ComposerActionStatistics actionStatistics = ComposerActionStatistics.createWithoutOptions("dump-autoload", placeForStatistics);
    ComposerActionCommandExecutor.WithConfig executor = new ComposerActionCommandExecutor.WithConfig(project, runningData, configFile,
                                                                                                     commandLineOptions,
                                                                                                     actionStatistics,
                                                                                                     true, false) {

      @Override
      @NotNull
      protected List<String> getBasicCommand() {
        return ComposerUtils.getSimpleBasicCommand(runningData, "dump-autoload");
      }

      @Override
      protected ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> getExecutorGenerator() {
        // Captures the config path and the current command prefix when the generator is requested;
        // the lambda below stands in as running data that always returns this captured prefix.
        String configFilePath = configFile.getPath();
        final List<String> beginning = myRunningData.getComposerCommandBeginning();
        return createExecutorGenerator(() -> beginning, configFilePath, commandLineOptions);
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createSuccessfulSummary() {
        // The summary links the config file that the executor was built for.
        return new ComposerLogMessageBuilder.SummaryMessage("Autoloader is successfully updated for ")
          .appendLink(myComposerJson, myProject)
          .appendText(".");
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createFailureSummary() {
        return new ComposerLogMessageBuilder.SummaryMessage("Composer failed to update autoloader for ")
          .appendLink(myComposerJson, myProject)
          .appendText(".");
      }

      @Override
      protected String getProgressTitle() {
        return "Generating autoloader";
      }

      @Override
      protected String getActionName() {
        return "dump-autoload";
      }

      @Override
      @Nls(capitalization = Nls.Capitalization.Title)
      @NotNull
      protected String getTaskTitle() {
        return "Generating Autoloader";
      }
    };
    return executor;
  }

  @NotNull
  private static ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> createExecutorGenerator(@NotNull final ComposerRunningData runningData,
                                                                                                                        @NotNull final String configFilePath,
                                                                                                                        @Nullable final String commandLineOptions) {
    // On rerun the config file is resolved again from its path, since it may have been deleted in
    // between, and the stored option string from the first run is reused unchanged.
    return generatorProject -> {
      VirtualFile generatorConfigFile = LocalFileSystem.getInstance().findFileByPath(configFilePath);
      ComposerCommandExecutor.checkFileExists(configFilePath, generatorConfigFile);
      return createExecutor(generatorProject, runningData, generatorConfigFile, commandLineOptions, "ComposerLog Rerun");
    };
  }
}
