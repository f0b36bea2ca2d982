/*
 * Runs Composer's status command for one composer.json and reports in the log whether its
 * dependencies have local changes. doPerformAction, the hook from ComposerAbstractAction, builds
 * an executor with verbose non-interactive options and runs it. The executor's success and failure
 * summaries both link to the config file: success is reported as no changes, failure as changes
 * found. Its text listener changes the order of output so that stderr text comes first. Its rerun
 * generator looks the config file up again by path before building a new executor.
 */
package com.jetbrains.php.composer.actions;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.ThrowableNotNullFunction;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.ComposerRunningData;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.statistics.ComposerActionStatistics;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import kotlin.Triple;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerStatusAction extends ComposerAbstractAction {
  @NonNls public static final String ID = "ComposerStatusAction";

  @Override
  protected void doPerformAction(@NotNull final Project project, @NotNull final VirtualFile configFile, @NotNull String placeForStatistics) {
    // --verbose asks Composer for detailed output, which the listener below passes on to the log.
    ComposerCommandExecutor composerCommand =
      createExecutor(project, ComposerDataService.getInstance(project), configFile,
                     "--no-interaction --ansi --verbose",
                     placeForStatistics);
    composerCommand.execute();
  }

  @NotNull
  protected static ComposerCommandExecutor createExecutor(@NotNull Project project,
                                                          @NotNull ComposerRunningData runningData,
                                                          @NotNull final VirtualFile configFile,
                                                          @Nullable String commandLineOptions,
                                                          @NotNull String placeForStatistics) {
    ComposerActionStatistics actionStatistics = ComposerActionStatistics.createWithoutOptions("status",
                                                                                              placeForStatistics);
    return new ComposerActionCommandExecutor.WithConfig(project, runningData, configFile, commandLineOptions,
                                                        actionStatistics, false, true) {
      @NotNull
      @Override
      protected List<String> getBasicCommand() {
        return ComposerUtils.getSimpleBasicCommand(runningData, "status");
      }

      @Override
      protected ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> getExecutorGenerator() {
        // Only the path is captured, not the VirtualFile, so a rerun resolves the file again and
        // checks that it still exists.
        String configFilePath = configFile.getPath();
        List<String> commandBeginning = myRunningData.getComposerCommandBeginning();
        return createExecutorGenerator(() -> commandBeginning, configFilePath, commandLineOptions);
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createSuccessfulSummary() {
        // The executor picks this summary on a successful run, which for status is reported as no
        // local changes.
        return new ComposerLogMessageBuilder.SummaryMessage("Composer found no local changes in dependencies of ")
          .appendLink(myComposerJson, myProject)
          .appendText(".");
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createFailureSummary() {
        return new ComposerLogMessageBuilder.SummaryMessage("Composer found local changes in dependencies of ")
          .appendLink(myComposerJson, myProject)
          .appendText(".");
      }

      @Override
      protected String getProgressTitle() {
        return "Checking for Changes in Code of Dependencies";
      }

      @Override
      protected String getActionName() {
        return "status";
      }

      @Override
      protected
      @Nls(capitalization = Nls.Capitalization.Title)
      @NotNull String getTaskTitle() {
        return "Checking for Changes in Code of Dependencies";
      }

      @Override
      @NotNull
      protected ComposerCommandExecutor.ComposerTextListener createTextListener(@NotNull ProgressIndicator progressIndicator,
                                                                                @NotNull ComposerLogMessageBuilder messageBuilder,
                                                                                @NotNull List<Pair<String, Key>> messages) {
        // Non-error output is held back until the first stderr text arrives or the process ends
        ComposerCommandExecutor.ComposerTextListener result = new ComposerCommandExecutor.ComposerBaseTextListener(messageBuilder,
                                                                                                                   messages,
                                                                                                                   progressIndicator) {
          // Becomes true at the first stderr text and stays true, after which every text passes
          // straight through.
          private boolean stdErrorShown = false;
          // Holds the text, attributes and output type of each held-back chunk, kept in order of
          // arrival.
          private final Queue<Triple<String, Key, Key>> outputToShow = new LinkedList<>();

          @Override
          void textAvailable(@NotNull String text, @NotNull Key attributes, @NotNull Key outputType) {
            if (stdErrorShown) {
              super.textAvailable(text, attributes, outputType);
            }
            else {
              // Example: stdout A, stdout B, then stderr C arrive; C is shown at once, then A and
              // B are flushed in that order, and any later text of either type is shown as it
              // comes.
              if (outputType == ProcessOutputTypes.STDERR) {
                super.textAvailable(text, attributes, outputType);
                stdErrorShown = true;
                printOutputToShow();
              }
              else {
                outputToShow.add(new Triple<>(text, attributes, outputType));
              }
            }
          }

          private void printOutputToShow() {
            // Polling removes each entry, so a second flush, such as at termination after stderr
            // was already seen, prints nothing twice.
            Triple<String, Key, Key> toShow = outputToShow.poll();
            while (toShow != null) {
              super.textAvailable(toShow.getFirst(), toShow.getSecond(), toShow.getThird());
              toShow = outputToShow.poll();
            }
          }

          @Override
          public void processTerminated(@NotNull ProcessEvent event) {
            // Flushes whatever output is still held when no stderr ever arrived, so the stdout of
            // such a run appears only once the process ends.
            printOutputToShow();
          }
        };
        return result;
      }
    };
  }

  @NotNull
  private static ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> createExecutorGenerator(
    @NotNull ComposerRunningData data,
    @NotNull String configFilePath,
    @Nullable String commandLineOptions) {
    return project -> {
      // Runs each time the log's rerun is used, so the lookup reflects the file system at rerun
      // time rather than at the first run.
      VirtualFile configFile = LocalFileSystem.getInstance().findFileByPath(configFilePath);
      ComposerCommandExecutor.checkFileExists(configFilePath, configFile);
      return createExecutor(project, data, configFile, commandLineOptions, "ComposerLog Rerun");
    };
  }

}
