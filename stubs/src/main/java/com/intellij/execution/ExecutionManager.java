// Stand-in for the IDE platform's ExecutionManager: gives the Run tool window's content manager.
package com.intellij.execution;

import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.openapi.project.Project;

public class ExecutionManager {
  private static final ExecutionManager INSTANCE = new ExecutionManager();
  private final RunContentManager myContentManager = new RunContentManager();

  public static ExecutionManager getInstance(Project project) {
    return INSTANCE;
  }

  public RunContentManager getContentManager() {
    return myContentManager;
  }

  // Gets the profile's state and hands it to the starter; the environment's callback hears of the content it started.
  public void startRunProfile(ExecutionEnvironment environment, StateStarter starter) throws ExecutionException {
    RunProfileState state = environment.getRunProfile().getState(environment.getExecutor(), environment);
    if (state != null) {
      RunContentDescriptor descriptor = starter.start(state);
      if (environment.getCallback() != null) environment.getCallback().processStarted(descriptor);
    }
  }

  public interface StateStarter {
    RunContentDescriptor start(RunProfileState state) throws ExecutionException;
  }
}
