// Stand-in for the database plug-in's ConsoleRunConfiguration: how a console's JDBC driver is run.
package com.intellij.persistence.run;

import com.intellij.openapi.project.Project;

public class ConsoleRunConfiguration {
  private final Project myProject;

  public ConsoleRunConfiguration(Project project) {
    myProject = project;
  }

  public Project getProject() {
    return myProject;
  }
}
