/*
 * Base program runner that starts debug sessions for one PHP run configuration class. canRun
 * accepts a profile only when the executor is the default debug executor and the profile is an
 * instance of the class given to the constructor. The framework's doExecute saves all documents
 * and then passes the profile, cast to that class, to the abstract typed doExecute that subclasses
 * implement.
 */
package com.jetbrains.php.run;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.executors.DefaultDebugExecutor;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.GenericProgramRunner;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpDebugRunner<T extends PhpRunConfiguration> extends GenericProgramRunner {

  /**
   * Checked with isInstance in canRun; that check is what keeps the unchecked cast in doExecute
   * valid.
   */
  private final Class<T> myRunConfigurationClass;

  protected PhpDebugRunner(@NotNull Class<T> runConfigurationClass) {
    myRunConfigurationClass = runConfigurationClass;
  }

  @Override
  public boolean canRun(@NotNull String executorId, @NotNull RunProfile profile) {
    return DefaultDebugExecutor.EXECUTOR_ID.equals(executorId) && myRunConfigurationClass.isInstance(profile);
  }

  protected RunContentDescriptor doExecute(Project project, Executor executor, RunProfileState state,
                                           RunContentDescriptor contentToReuse, ExecutionEnvironment env) throws ExecutionException {
    // Writes unsaved editor changes to disk before the debug session starts.
    FileDocumentManager.getInstance().saveAllDocuments();
    // Unchecked cast of the run profile; it holds only for profiles that canRun accepted.
    return doExecute((T)env.getRunProfile(), executor, state, contentToReuse, env);
  }

  protected abstract RunContentDescriptor doExecute(@NotNull T configuration,
                                                    @NotNull Executor executor,
                                                    @NotNull RunProfileState state,
                                                    @Nullable RunContentDescriptor contentToReuse,
                                                    @NotNull ExecutionEnvironment env) throws ExecutionException;
}
