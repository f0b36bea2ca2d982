// Stand-in for the IDE platform's AsyncProgramRunner: a runner whose run content arrives later, through a promise.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.ui.RunContentDescriptor;
import org.jetbrains.concurrency.Promise;

public abstract class AsyncProgramRunner<Settings extends RunnerSettings> implements ProgramRunner<Settings> {
  protected abstract Promise<RunContentDescriptor> execute(ExecutionEnvironment environment, RunProfileState state)
    throws ExecutionException;

  /** Gets the profile's state and hands it to execute; the environment's callback hears of the content once it is ready. */
  @Override
  public void execute(ExecutionEnvironment environment) throws ExecutionException {
    RunProfileState state = environment.getRunProfile().getState(environment.getExecutor(), environment);
    if (state == null) return;
    execute(environment, state).onSuccess(descriptor -> {
      if (environment.getCallback() != null) environment.getCallback().processStarted(descriptor);
    }).rejected(error -> {
      if (environment.getCallback() != null) environment.getCallback().processNotStarted(error);
    });
  }
}
