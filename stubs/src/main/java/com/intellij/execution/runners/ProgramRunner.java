// Stand-in for the IDE platform's ProgramRunner: runs a run profile with an executor.
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.ui.RunContentDescriptor;

public interface ProgramRunner<Settings extends RunnerSettings> {
  String getRunnerId();

  boolean canRun(String executorId, RunProfile profile);

  void execute(ExecutionEnvironment environment) throws ExecutionException;

  interface Callback {
    void processStarted(RunContentDescriptor descriptor);

    /** The run could not start. */
    default void processNotStarted(Throwable error) {
    }
  }
}
