// Stand-in for the IDE platform's Module: a module of a project.
package com.intellij.openapi.module;

public interface Module {
  /** The module's name; empty for the stand-in. */
  default String getName() {
    return "";
  }

  /** The project the module belongs to; none for the stand-in. */
  default com.intellij.openapi.project.Project getProject() {
    return null;
  }

  /** The files of the module and of what it depends on; none for the stand-in. */
  default com.intellij.psi.search.GlobalSearchScope getModuleContentWithDependenciesScope() {
    return null;
  }

  /** The file the module is kept in (its .iml); none for the stand-in. */
  default java.nio.file.Path getModuleNioFile() {
    return null;
  }

  default boolean isDisposed() {
    return false;
  }

  /** The module's own files; none for the stand-in. */
  default com.intellij.psi.search.GlobalSearchScope getModuleContentScope() {
    return com.intellij.psi.search.GlobalSearchScope.EMPTY_SCOPE;
  }

  /** The module's files with its dependencies and libraries; none for the stand-in. */
  default com.intellij.psi.search.GlobalSearchScope getModuleWithDependenciesAndLibrariesScope(boolean includeTests) {
    return com.intellij.psi.search.GlobalSearchScope.EMPTY_SCOPE;
  }
}
