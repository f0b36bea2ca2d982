// Stand-in for the IDE platform's Executor: a way to run something (run, debug, ...).
package com.intellij.execution;

import javax.swing.Icon;

public abstract class Executor {
  public abstract String getId();

  public Icon getIcon() {
    return null;
  }

  public String getStartActionText(String configurationName) {
    return getId() + " '" + configurationName + "'";
  }
}
