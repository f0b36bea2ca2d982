// Stand-in for the IDE platform's ProcessListener: told of a process's output and of its end.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

public interface ProcessListener {
  default void onTextAvailable(ProcessEvent event, Key outputType) {
  }

  default void processTerminated(ProcessEvent event) {
  }
}
