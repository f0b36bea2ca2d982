// Stand-in for the database plug-in's DbPsiFacade: finds data source elements of a project by id.
package com.intellij.persistence.database.psi;

import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Map;

public class DbPsiFacade {
  private static final Map<Project, DbPsiFacade> ourFacades = new HashMap<>();
  private final Map<String, DbDataSourceElement> myDataSources = new HashMap<>();

  public static synchronized DbPsiFacade getInstance(Project project) {
    return ourFacades.computeIfAbsent(project, p -> new DbPsiFacade());
  }

  public DbDataSourceElement findDataSource(String uniqueId) {
    return myDataSources.get(uniqueId);
  }

  public void addDataSource(String uniqueId, DbDataSourceElement dataSource) {
    myDataSources.put(uniqueId, dataSource);
  }
}
