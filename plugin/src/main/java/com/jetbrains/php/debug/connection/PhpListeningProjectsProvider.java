package com.jetbrains.php.debug.connection;

import com.intellij.openapi.project.Project;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Gives the open projects that listen for incoming debugger connections.
 */
public interface PhpListeningProjectsProvider {
  @NotNull
  List<Project> getListeningProjects();
}
