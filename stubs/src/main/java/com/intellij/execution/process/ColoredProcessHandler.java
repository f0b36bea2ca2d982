// Stand-in for the IDE platform's ColoredProcessHandler: an OSProcessHandler whose output colours
// are not kept here.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;

public class ColoredProcessHandler extends OSProcessHandler {
  public ColoredProcessHandler(GeneralCommandLine commandLine) throws ExecutionException {
    super(commandLine);
  }
}
