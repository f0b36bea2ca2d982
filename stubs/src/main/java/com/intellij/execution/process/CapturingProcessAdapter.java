// Stand-in for the IDE platform's CapturingProcessAdapter: collects what a process writes, and its exit code.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

public class CapturingProcessAdapter extends ProcessAdapter {
  private final ProcessOutput myOutput = new ProcessOutput();

  public ProcessOutput getOutput() {
    return myOutput;
  }

  @Override
  public void onTextAvailable(ProcessEvent event, Key outputType) {
    if (outputType == ProcessOutputTypes.STDERR) myOutput.appendStderr(event.getText());
    else if (outputType == ProcessOutputTypes.STDOUT) myOutput.appendStdout(event.getText());
  }

  @Override
  public void processTerminated(ProcessEvent event) {
    myOutput.setExitCode(event.getExitCode());
  }
}
