// Stand-in for the database plug-in's DataSourceManagerImpl: the project's data sources, with the run configuration each is tied to.
package com.intellij.j2ee.openapi.impl;

import com.intellij.javaee.dataSource.DataSource;
import com.intellij.javaee.dataSource.DataSourceManager;

import java.util.HashMap;
import java.util.Map;

public class DataSourceManagerImpl extends DataSourceManager {
  private final Map<DataSource, String> myRunConfigurationNames = new HashMap<>();

  public String getRunConfigurationName(DataSource dataSource) {
    return myRunConfigurationNames.get(dataSource);
  }

  public void setRunConfigurationName(DataSource dataSource, String name) {
    myRunConfigurationNames.put(dataSource, name);
  }
}
