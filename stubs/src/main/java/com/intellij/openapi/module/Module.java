// Stand-in for the IDE platform's Module: a module of a project.
package com.intellij.openapi.module;

public interface Module {
  /** The project the module belongs to; none for the stand-in. */
  default com.intellij.openapi.project.Project getProject() {
    return null;
  }

  /** The files of the module and of what it depends on; none for the stand-in. */
  default com.intellij.psi.search.GlobalSearchScope getModuleContentWithDependenciesScope() {
    return null;
  }

  default boolean isDisposed() {
    return false;
  }
}
