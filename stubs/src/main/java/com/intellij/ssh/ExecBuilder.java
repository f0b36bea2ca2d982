// Stand-in for the IDE platform's SSH exec builder: starts a command "on the host". Here the command
// runs on the local machine as written (a PHP job runs the local php).
package com.intellij.ssh;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.ssh.process.SshExecProcess;

public class ExecBuilder {
  private final GeneralCommandLine myCommandLine;

  public ExecBuilder(GeneralCommandLine commandLine) {
    myCommandLine = commandLine;
  }

  public ExecBuilder withAllocatePty(boolean allocatePty) {
    return this;
  }

  public SshExecProcess start(int timeoutSeconds) throws ExecutionException {
    return new SshExecProcess(myCommandLine.createProcess());
  }
}
