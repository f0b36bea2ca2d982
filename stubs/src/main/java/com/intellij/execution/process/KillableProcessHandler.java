// Stand-in for the IDE platform's KillableProcessHandler: a process handler whose process can be killed (softly first, if asked).
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;

public class KillableProcessHandler extends OSProcessHandler {
  private boolean myShouldKillProcessSoftly = true;

  public KillableProcessHandler(GeneralCommandLine commandLine) throws ExecutionException {
    super(commandLine);
  }

  public KillableProcessHandler(Process process, String commandLine, java.nio.charset.Charset charset) {
    super(process, commandLine, charset);
  }

  public void setShouldKillProcessSoftly(boolean shouldKillProcessSoftly) {
    myShouldKillProcessSoftly = shouldKillProcessSoftly;
  }

  public boolean shouldKillProcessSoftly() {
    return myShouldKillProcessSoftly;
  }

  /** Kills the process and the processes it started. */
  public void killProcess() {
    OSProcessManager.getInstance().killProcessTree(getProcess());
  }
}
