// Stand-in for the IDE platform's AbstractRerunFailedTestsAction: the test console's action that runs the failed
// tests again through a run profile the subclass makes. No test tree is kept here, so no test is reported failed.
package com.intellij.execution.testframework.actions;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunConfigurationBase;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.testframework.AbstractTestProxy;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentContainer;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractRerunFailedTestsAction extends AnAction {
  protected SMTRunnerConsoleProperties myConsoleProperties;
  private final ComponentContainer myComponentContainer;

  protected AbstractRerunFailedTestsAction(@NotNull ComponentContainer componentContainer) {
    myComponentContainer = componentContainer;
  }

  public void init(SMTRunnerConsoleProperties consoleProperties) {
    myConsoleProperties = consoleProperties;
  }

  /** Where the results of the last run are read from. */
  public void setModelProvider(java.util.function.Supplier<?> modelProvider) {
  }

  /** The failed leaf tests of the last run. */
  @NotNull
  protected List<AbstractTestProxy> getFailedTests(@NotNull Project project) {
    return Collections.emptyList();
  }

  @Nullable
  protected MyRunProfile getRunProfile(@NotNull ExecutionEnvironment environment) {
    return null;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
  }

  /** A run profile wrapping the configuration that ran the tests. */
  public abstract static class MyRunProfile implements RunProfile {
    private final RunConfigurationBase<?> myConfiguration;

    protected MyRunProfile(@NotNull RunConfigurationBase<?> configuration) {
      myConfiguration = configuration;
    }

    @NotNull
    public RunConfigurationBase<?> getPeer() {
      return myConfiguration;
    }

    @NotNull
    public Project getProject() {
      return myConfiguration.getProject();
    }

    public Module @NotNull [] getModules() {
      return new Module[0];
    }

    @Override
    public String getName() {
      return myConfiguration.getName();
    }

    @Override
    public abstract RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment)
      throws ExecutionException;
  }
}
