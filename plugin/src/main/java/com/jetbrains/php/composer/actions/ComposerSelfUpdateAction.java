/*
 * Runs Composer's self-update command from the IDE. update enables the action only when
 * getValidProject finds a project for the event, and in popup menus also hides it when there is
 * none. actionPerformed checks the same project, asks the data service for a valid Composer
 * configuration, then builds and runs an executor. createExecutor configures an anonymous
 * ComposerActionCommandExecutor with the self-update command, the log summaries and the titles.
 * Its rerun generator calls createExecutor again with the place "ComposerLog Rerun", so reruns
 * started from the log are counted apart from the first run.
 */
package com.jetbrains.php.composer.actions;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableNotNullFunction;
import com.jetbrains.php.PhpBundle;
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

/**
 * DumbAware lets the action run while indexing is in progress, since it reads no index data.
 */
public class ComposerSelfUpdateAction extends AnAction implements DumbAware {
  @NonNls public static final String ID = "ComposerSelfUpdateAction";

  @Override
  public void update(@NotNull AnActionEvent e) {
    final String place = e.getPlace();
    boolean valid = ComposerAbstractAction.getValidProject(e.getDataContext()) != null;
    e.getPresentation().setEnabled(valid);
    // Outside popups a disabled action stays visible but greyed out; in a popup such as a context
    // menu with no valid project it is removed entirely.
    if (ActionPlaces.isPopupPlace(place)) {
      e.getPresentation().setVisible(valid);
    }
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    DataContext dataContext = e.getDataContext();

    final Project project = ComposerAbstractAction.getValidProject(dataContext);
    if (project == null) {
      return;
    }
    final ComposerDataService composerDataService = ComposerDataService.getInstance(project);
    // A false result means the user left Composer unconfigured, so the action stops without
    // running anything.
    if (!composerDataService.askForValidConfigurationIfNeeded()) {
      return;
    }
    // --no-interaction keeps Composer from asking questions during the run, and --ansi forces
    // coloured output for the log.
    ComposerCommandExecutor executor = createExecutor(project, ComposerDataService.getInstance(project),
                                                      "--no-interaction --ansi",
                                                      e.getPlace());
    executor.execute();
  }

  @NotNull
  protected static ComposerCommandExecutor createExecutor(@NotNull final Project project,
                                                          @NotNull final ComposerRunningData runningData,
                                                          @Nullable final String commandLineOptions,
                                                          @NotNull final String placeForStatistics) {
    // Statistics record only the command name and the place the run came from, with no per-option
    // data.
    ComposerActionStatistics actionStatistics = ComposerActionStatistics.createWithoutOptions("self-update",
                                                                                              placeForStatistics);
    return new ComposerActionCommandExecutor(project, null, runningData, commandLineOptions, actionStatistics, true, false) {

      @NotNull
      @Override
      protected List<String> getBasicCommand() {
        return ComposerUtils.getSimpleBasicCommand(runningData, "self-update");
      }

      @Override
      protected ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> getExecutorGenerator() {
        // The command beginning is read once here and captured, so a later rerun gets this same
        // list through the lambda instead of reading the running data again.
        List<String> commandBeginning = myRunningData.getComposerCommandBeginning();
        return createExecutorGenerator(() -> commandBeginning, myCommandLineOptions);
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createSuccessfulSummary() {
        return new ComposerLogMessageBuilder.SummaryMessage("Composer successfully updated itself.");
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createFailureSummary() {
        return new ComposerLogMessageBuilder.SummaryMessage("Composer failed to update itself.");
      }

      @Override
      protected String getProgressTitle() {
        return PhpBundle.message("framework.composer.self.update.task.title");
      }

      @Override
      protected String getActionName() {
        return PhpBundle.message("framework.composer.self.update.action.name");
      }

      @Override
      protected
      @Nls(capitalization = Nls.Capitalization.Title)
      @NotNull String getTaskTitle() {
        return "Update Composer";
      }
    };
  }

  @NotNull
  private static ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException>
  createExecutorGenerator(ComposerRunningData runningData, String commandLineOptions) {

    // Each call of the generator builds a fresh executor with the same options, tagged with the
    // rerun place for statistics.
    return project -> createExecutor(project, runningData, commandLineOptions, "ComposerLog Rerun");
  }
}
