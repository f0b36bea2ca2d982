// Stand-in for the database plug-in's DataSourceManager: the data sources a project knows (read from its settings, see
// DataSourceManagerImpl).
package com.intellij.javaee.dataSource;

import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSourceManager {
  private static final Map<Project, DataSourceManager> ourManagers = new HashMap<>();
  private final List<DataSource> myDataSources = new ArrayList<>();

  /**
   * Each project's manager is built on first call and kept in a static map that is never cleared;
   * the local settings load second because they find data sources by the uuids the first load
   * filled.
   */
  public static synchronized DataSourceManager getInstance(Project project) {
    return ourManagers.computeIfAbsent(project, p -> {
      com.intellij.j2ee.openapi.impl.DataSourceManagerImpl manager = new com.intellij.j2ee.openapi.impl.DataSourceManagerImpl();
      com.intellij.openapi.components.impl.stores.ComponentStore.loadState(manager, p);
      com.intellij.openapi.components.impl.stores.ComponentStore.loadState(manager.new LocalSettings(), p);
      return manager;
    });
  }

  public List<DataSource> getDataSources() {
    return myDataSources;
  }

  public DataSource getDataSourceByName(String name) {
    for (DataSource dataSource : myDataSources) {
      if (java.util.Objects.equals(dataSource.getName(), name)) return dataSource;
    }
    return null;
  }

  public void addDataSource(DataSource dataSource) {
    myDataSources.add(dataSource);
  }
}
