// Stand-in for the IDE platform's LoggingHandler: a log view that can follow a process's output.
package com.intellij.remoteServer.runtime.log;

import com.intellij.execution.process.ProcessHandler;
import org.jetbrains.annotations.NotNull;

public interface LoggingHandler {
  void attachToProcess(@NotNull ProcessHandler handler);
}
