// Stand-in for the IDE platform's Project: an open project.
package com.intellij.openapi.project;

public interface Project {
  String getBasePath();
}
