/*
 * Base for Composer commands that act on one package at one version. execute runs the parent's
 * doRun inside a cancellable modal progress task titled by getProgressTitle, so the progress
 * dialog stays up until the command finishes. Subclasses get the package name and version. The
 * user-facing description combines the action name, the package and the version, with a missing
 * version shown as the add-dependency form's default.
 */
package com.jetbrains.php.composer;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.actions.ComposerCommandExecutor;
import com.jetbrains.php.composer.addDependency.AddDependencyForm;
import com.jetbrains.php.composer.statistics.ComposerActionStatistics;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ComposerPackagedVersionedCommandExecutor extends ComposerCommandExecutor {
  @NotNull
  protected final String myPackageName;
  /**
   * May be null; getPresentableVersion substitutes a default only for display, not in this field.
   */
  protected final String myVersion;

  protected ComposerPackagedVersionedCommandExecutor(Project project,
                                                     @NotNull String packageName,
                                                     String version,
                                                     String workingDir,
                                                     @Nullable String commandLineOptions,
                                                     @NotNull ComposerRunningData composerRunningData,
                                                     @NotNull ComposerActionStatistics composerActionStatistics,
                                                     boolean reportInEventLog) {
    super(project, workingDir, commandLineOptions, composerRunningData, composerActionStatistics, reportInEventLog, false);
    myPackageName = packageName;
    myVersion = version;
  }

  @Override
  public void execute() {
    // The true argument lets the user cancel the task from the progress dialog.
    Task task = new Task.Modal(myProject, getProgressTitle(), true) {
      public void run(@NotNull ProgressIndicator progressIndicator) {
        doRun(progressIndicator);
      }
    };
    ProgressManager.getInstance().run(task);
  }

  @NotNull
  @Nls
  protected String getPresentableCommandDescription() {
    return PhpBundle.message("framework.composer.0.1.version.2", getActionName(), myPackageName, getPresentableVersion());
  }

  private String getPresentableVersion() {
    // For example, a null version displays as AddDependencyForm.DEFAULT_VERSION, while any
    // non-null value, even an empty string, is shown unchanged.
    return StringUtil.notNullize(myVersion, AddDependencyForm.DEFAULT_VERSION);
  }
}
