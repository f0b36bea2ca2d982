package com.jetbrains.php.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Contributes candidate directories for a namespace; results are paths relative to the project
 * base directory.
 */
public interface PhpDirectoryProvider {

  /**
   * @param project php project
   * @param namespace php namespace in which directory search
   * @param projectBaseDirectory www directory
   * @return directories paths(relative to project base directory)
   */
  @SuppressWarnings("UnusedDeclaration")
  default List<String> suggestDirectories(@NotNull Project project, @NotNull String namespace, @NotNull VirtualFile projectBaseDirectory, @NotNull String presentationNamespace) {
    return suggestDirectories(project, projectBaseDirectory, namespace);
  }

  List<String> suggestDirectories(@NotNull Project project, @NotNull VirtualFile contextDir, @NotNull String namespaceName);
}
