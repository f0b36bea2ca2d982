// Stand-in for the database plug-in's DatabaseConnectionPoint: what a connection to a data source is made from.
package com.intellij.database.dataSource;

import com.intellij.database.model.RawConnectionConfig;
import com.intellij.openapi.project.Project;

import java.util.Properties;

public interface DatabaseConnectionPoint extends RawConnectionConfig {
  AbstractDataSource getDataSource();

  DatabaseDriver getDatabaseDriver();

  RawConnectionConfig getConnectionConfig();

  String getEffectiveUrl(Project project);

  Properties getConnectionProperties();

  String getDatabaseProductName();

  String getDatabaseProductVersion();

  boolean isGlobal();

  boolean isReadOnly();
}
