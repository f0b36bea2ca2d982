// Stand-in for the IDE platform's ExecutionEnvironment: what one run is made of (project, profile, executor, runner).
package com.intellij.execution.runners;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunnerSettings;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.project.Project;

public class ExecutionEnvironment {
  private final Executor myExecutor;
  private final ProgramRunner<?> myRunner;
  private final RunProfile myRunProfile;
  private final Project myProject;

  public ExecutionEnvironment(Executor executor, ProgramRunner<?> runner, RunProfile runProfile, Project project) {
    myExecutor = executor;
    myRunner = runner;
    myRunProfile = runProfile;
    myProject = project;
  }

  public Project getProject() {
    return myProject;
  }

  public RunProfile getRunProfile() {
    return myRunProfile;
  }

  public Executor getExecutor() {
    return myExecutor;
  }

  public ProgramRunner<?> getRunner() {
    return myRunner;
  }

  /**
   * Always null in this stub, where the platform gives the runner settings the run holds.
   */
  public RunnerSettings getRunnerSettings() {
    return null;
  }

  private ProgramRunner.Callback myCallback;

  /** Told by the runner when the run's content is ready. */
  public void setCallback(ProgramRunner.Callback callback) {
    myCallback = callback;
  }

  public ProgramRunner.Callback getCallback() {
    return myCallback;
  }

  /**
   * Always null here; the platform gives the content set for reuse.
   */
  public RunContentDescriptor getContentToReuse() {
    return null;
  }
}
