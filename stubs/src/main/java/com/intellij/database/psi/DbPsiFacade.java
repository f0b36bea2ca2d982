// Stand-in for the database plug-in's DbPsiFacade: the data source elements of a project, by id.
package com.intellij.database.psi;

import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Map;

public class DbPsiFacade {
  private static final Map<Project, DbPsiFacade> ourFacades = new HashMap<>();
  private final Map<String, DbDataSource> myDataSources = new HashMap<>();

  public static synchronized DbPsiFacade getInstance(Project project) {
    return ourFacades.computeIfAbsent(project, p -> new DbPsiFacade());
  }

  public DbDataSource findDataSource(String uniqueId) {
    return uniqueId == null ? null : myDataSources.get(uniqueId);
  }

  public void addDataSource(DbDataSource dataSource) {
    myDataSources.put(dataSource.getUniqueId(), dataSource);
  }
}
