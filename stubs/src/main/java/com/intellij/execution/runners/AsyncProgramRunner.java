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

  /** The run profile gives no prepared state here, so there is nothing to start. */
  @Override
  public void execute(ExecutionEnvironment environment) throws ExecutionException {
  }
}
