// Stand-in for the database plug-in's JdbcDriverManager: JDBC drivers and run configurations per data source.
package com.intellij.persistence.database.console;

import com.intellij.javaee.module.view.dataSource.LocalDataSource;
import com.intellij.openapi.project.Project;
import com.intellij.persistence.run.ConsoleRunConfiguration;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class JdbcDriverManager {
  private static final Map<Project, JdbcDriverManager> ourManagers = new HashMap<>();
  private final Project myProject;
  private final Map<LocalDataSource, Set<ConsoleRunConfiguration>> myActive = new HashMap<>();

  private JdbcDriverManager(Project project) {
    myProject = project;
  }

  public static synchronized JdbcDriverManager getDriverManager(Project project) {
    return ourManagers.computeIfAbsent(project, JdbcDriverManager::new);
  }

  public synchronized ConsoleRunConfiguration getDefaultRunConfiguration(LocalDataSource dataSource) {
    ConsoleRunConfiguration configuration = new ConsoleRunConfiguration(myProject);
    myActive.computeIfAbsent(dataSource, k -> new HashSet<>()).add(configuration);
    return configuration;
  }

  public synchronized Driver getDriver(LocalDataSource dataSource, ConsoleRunConfiguration configuration) throws SQLException {
    myActive.computeIfAbsent(dataSource, k -> new HashSet<>()).add(configuration);
    return DriverManager.getDriver(dataSource.getUrl());
  }

  public synchronized Collection<ConsoleRunConfiguration> getActiveConfigurations(LocalDataSource dataSource) {
    return new HashSet<>(myActive.getOrDefault(dataSource, Set.of()));
  }

  public synchronized void releaseDriver(LocalDataSource dataSource, ConsoleRunConfiguration configuration) {
    Set<ConsoleRunConfiguration> set = myActive.get(dataSource);
    if (set != null) set.remove(configuration);
  }
}
