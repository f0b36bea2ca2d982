// Stand-in for the IDE platform's RunContentBuilder: makes the Run tool window content of an executed run (a descriptor here; nothing is shown).
package com.intellij.execution.runners;

import com.intellij.execution.ExecutionResult;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;

public class RunContentBuilder {
  private final ExecutionResult myExecutionResult;
  private final ExecutionEnvironment myEnvironment;

  public RunContentBuilder(ExecutionResult executionResult, ExecutionEnvironment environment) {
    myExecutionResult = executionResult;
    myEnvironment = environment;
  }

  public RunContentDescriptor showRunContent(RunContentDescriptor reuseContent) {
    ConsoleView console = myExecutionResult.getExecutionConsole() instanceof ConsoleView view ? view : null;
    return new RunContentDescriptor(console, myExecutionResult.getProcessHandler(), null,
                                    myEnvironment.getRunProfile().getName());
  }
}
