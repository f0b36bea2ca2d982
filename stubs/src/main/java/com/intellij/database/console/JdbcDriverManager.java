// Stand-in for the database plug-in's JdbcDriverManager: the JDBC drivers running for a project.
package com.intellij.database.console;

import com.intellij.openapi.project.Project;

public class JdbcDriverManager {
  private static final JdbcDriverManager INSTANCE = new JdbcDriverManager();

  public static JdbcDriverManager getDriverManager(Project project) {
    return INSTANCE;
  }
}
