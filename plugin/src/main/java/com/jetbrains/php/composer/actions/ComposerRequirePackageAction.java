/*
 * Adds one package to a Composer project by running the require command against the given config
 * file. doPerformAction chooses the options and creates statistics that record only the action
 * name and the place. It passes both to an anonymous WithConfig executor and runs that executor at
 * once with execute(). The overrides supply the command line, the titles and the success and
 * failure summaries, each naming the package.
 */
package com.jetbrains.php.composer.actions;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ThrowableNotNullFunction;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.ComposerUtils;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.statistics.ComposerActionStatistics;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Runs "composer require" for one package (with --dev when asked) against the config file of the event.
 */
public class ComposerRequirePackageAction extends ComposerAbstractAction {
  private final String myPackageName;
  private final boolean myDev;

  public ComposerRequirePackageAction(@NotNull String packageName, boolean dev) {
    myPackageName = packageName;
    myDev = dev;
  }

  @Override
  protected void doPerformAction(@NotNull Project project, @NotNull VirtualFile configFile, @NotNull String placeForStatistics) {
    // With dev set the options read "--no-interaction --dev", otherwise just "--no-interaction";
    // the package name is not among the options but is appended to the command.
    String options = myDev ? "--no-interaction --dev" : "--no-interaction";
    ComposerActionStatistics statistics = ComposerActionStatistics.createWithoutOptions("require", placeForStatistics);
    new ComposerActionCommandExecutor.WithConfig(project, ComposerDataService.getInstance(project), configFile, options, statistics, true,
                                                 false) {
      @Override
      protected List<String> getBasicCommand() {
        // The helper's list is copied into a new list, so the package name can be appended without
        // changing the list the helper returned; for "vendor/pkg" the command is the helper's
        // require command followed by "vendor/pkg".
        List<String> command = new ArrayList<>(ComposerUtils.getSimpleBasicCommand(myRunningData, "require"));
        command.add(myPackageName);
        return command;
      }

      @Override
      protected ThrowableNotNullFunction<Project, ComposerCommandExecutor, ExecutionException> getExecutorGenerator() {
        return null;
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createSuccessfulSummary() {
        return new ComposerLogMessageBuilder.SummaryMessage("Package " + myPackageName + " is successfully required.");
      }

      @Override
      protected ComposerLogMessageBuilder.SummaryMessage createFailureSummary() {
        return new ComposerLogMessageBuilder.SummaryMessage("Composer failed to require package " + myPackageName + ".");
      }

      @Override
      protected String getProgressTitle() {
        return "Requiring " + myPackageName;
      }

      @Override
      protected String getActionName() {
        return "require";
      }

      @Override
      protected @NotNull String getTaskTitle() {
        // Reuses the progress title, so for "vendor/pkg" both read "Requiring vendor/pkg".
        return getProgressTitle();
      }
    }.execute();
  }
}
