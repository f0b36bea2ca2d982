// Stand-in for the IDE platform's RunManagerImpl: the run manager's implementation side (here: only found per project).
package com.intellij.execution.impl;

import com.intellij.openapi.project.Project;

public class RunManagerImpl {
  public static RunManagerImpl getInstanceImpl(Project project) {
    return project.getService(RunManagerImpl.class);
  }
}
