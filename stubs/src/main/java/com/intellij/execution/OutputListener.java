// Stand-in for the IDE platform's OutputListener: collects what a process writes, and its exit code.
package com.intellij.execution;

import com.intellij.execution.process.CapturingProcessAdapter;

public class OutputListener extends CapturingProcessAdapter {
}
