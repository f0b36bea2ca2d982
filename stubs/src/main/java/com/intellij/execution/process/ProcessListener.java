// Stand-in for the IDE platform's ProcessListener: told when a process ends.
package com.intellij.execution.process;

import org.jetbrains.annotations.NotNull;

public interface ProcessListener {
  default void processTerminated(@NotNull ProcessEvent event) {
  }
}
