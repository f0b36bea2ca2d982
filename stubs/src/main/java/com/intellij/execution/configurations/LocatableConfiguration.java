// Stand-in for the IDE platform's LocatableConfiguration: a run configuration made for a place in the code, with a name it suggests.
package com.intellij.execution.configurations;

public interface LocatableConfiguration extends RunConfiguration {
  boolean isGeneratedName();

  String suggestedName();

  default String getActionName() {
    return getName();
  }
}
