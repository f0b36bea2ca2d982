// Stand-in for the IDE platform's GenericProgramRunner: a runner that gets the profile's state and hands it to doExecute.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.ui.RunContentDescriptor;

public abstract class GenericProgramRunner<Settings extends RunnerSettings> implements ProgramRunner<Settings> {
  @Override
  public void execute(ExecutionEnvironment environment) throws ExecutionException {
    RunProfileState state = environment.getRunProfile().getState(environment.getExecutor(), environment);
    // A profile with no state runs nothing: the callback hears that no content was shown, as when doExecute shows none.
    RunContentDescriptor descriptor = state == null ? null : doExecute(state, environment);
    if (environment.getCallback() != null) environment.getCallback().processStarted(descriptor);
  }

  /** Executes the state and shows the run's content (as the platform's default runner does). */
  protected RunContentDescriptor doExecute(RunProfileState state, ExecutionEnvironment environment) throws ExecutionException {
    return RunContentKt.showRunContent(state.execute(environment.getExecutor(), this), environment);
  }
}
