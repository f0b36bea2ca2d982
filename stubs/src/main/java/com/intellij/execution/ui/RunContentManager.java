// Stand-in for the IDE platform's RunContentManager: shows run tabs; here it only keeps them.
package com.intellij.execution.ui;

import com.intellij.execution.Executor;

import java.util.ArrayList;
import java.util.List;

public class RunContentManager {
  private final List<RunContentDescriptor> myShown = new ArrayList<>();

  public void showRunContent(Executor executor, RunContentDescriptor descriptor) {
    myShown.add(descriptor);
  }

  public List<RunContentDescriptor> getShownContent() {
    return myShown;
  }
}
