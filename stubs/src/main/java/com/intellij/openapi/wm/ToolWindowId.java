// Stand-in for the IDE platform's ToolWindowId: ids of the standard tool windows.
package com.intellij.openapi.wm;

public interface ToolWindowId {
  String PROJECT_VIEW = "Project";
  String DATABASE_VIEW = "Database";
  String RUN = "Run";
  String DEBUG = "Debug";
}
