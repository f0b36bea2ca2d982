// Stand-in for the IDE platform's Module: a module of a project.
package com.intellij.openapi.module;

public interface Module {
  /** The project the module belongs to; none for the stand-in. */
  default com.intellij.openapi.project.Project getProject() {
    return null;
  }
}
