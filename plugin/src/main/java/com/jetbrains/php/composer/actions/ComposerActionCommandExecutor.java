/*
 * Composer command executors that run as cancellable background tasks. execute wraps the inherited
 * doRun in a Task.Backgroundable titled by the subclass and queues it to always run in the
 * background. onFinish does nothing at this level. The nested WithConfig binds an executor to a
 * composer.json file and uses that file's parent directory as the working directory.
 */
package com.jetbrains.php.composer.actions;

import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.composer.ComposerRunningData;
import com.jetbrains.php.composer.statistics.ComposerActionStatistics;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ComposerActionCommandExecutor extends ComposerCommandExecutor {

  protected ComposerActionCommandExecutor(Project project,
                                          String workingDirectoryPath,
                                          @NotNull ComposerRunningData runningData,
                                          @Nullable String commandLineOptions,
                                          @NotNull ComposerActionStatistics actionStatistics,
                                          boolean reportInEventLog,
                                          boolean isLogCommand) {
    // The superclass takes the command-line options before the running data, the reverse of this
    // constructor's parameter order.
    super(project,
          workingDirectoryPath,
          commandLineOptions,
          runningData,
          actionStatistics,
          reportInEventLog,
          isLogCommand);
  }

  /**
   * Queues the composer command as a background task
   */
  @Override
  public void execute() {
    // The third argument makes the task cancellable from its progress indicator.
    Task.Backgroundable backgroundable = new Task.Backgroundable(myProject, getTaskTitle(), true, PerformInBackgroundOption.ALWAYS_BACKGROUND) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        ComposerActionCommandExecutor.this.doRun(indicator);
      }
    };

    // Queuing returns at once; execute does not wait for the command to finish.
    backgroundable.queue();
  }

  @Nls(capitalization = Nls.Capitalization.Title)
  @NotNull
  protected abstract String getTaskTitle();

  @Override
  protected void onFinish(final boolean success) {
  }

  public abstract static class WithConfig extends ComposerActionCommandExecutor {
    /**
     * The composer.json this command runs against; subclasses can read it.
     */
    @NotNull protected final VirtualFile myComposerJson;

    protected WithConfig(final Project project,
                         @NotNull ComposerRunningData runningData,
                         @NotNull final VirtualFile composerJson,
                         @Nullable String commandLineOptions,
                         @NotNull ComposerActionStatistics actionStatistics,
                         boolean reportInEventLog,
                         boolean isLogCommand) {
      // composerJson must have a parent directory, since getParent is dereferenced without a
      // check.
      super(project,
            composerJson.getParent().getPath(),
            runningData,
            commandLineOptions,
            actionStatistics,
            reportInEventLog,
            isLogCommand);
      myComposerJson = composerJson;
    }
  }
}
