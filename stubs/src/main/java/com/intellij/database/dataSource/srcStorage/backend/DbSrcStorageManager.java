// Stand-in for the database plug-in's DbSrcStorageManager: the source storages of a project's data sources, by id.
package com.intellij.database.dataSource.srcStorage.backend;

import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class DbSrcStorageManager {
  private static final Map<Project, DbSrcStorageManager> ourManagers = new HashMap<>();
  private final Map<String, DbSrcStorage> myStorages = new LinkedHashMap<>();

  public static synchronized DbSrcStorageManager getInstance(Project project) {
    // In this stub each manager lives in a static map and outlives its project, while the plug-in
    // gets it as a project service.
    return ourManagers.computeIfAbsent(project, p -> new DbSrcStorageManager());
  }

  public synchronized DbSrcStorage getStorage(String dataSourceId, boolean create) {
    return create ? myStorages.computeIfAbsent(dataSourceId, id -> new DbSrcStorage()) : myStorages.get(dataSourceId);
  }

  public synchronized boolean isStored(String dataSourceId) {
    return myStorages.containsKey(dataSourceId);
  }

  public synchronized Collection<String> getStoredDataSources() {
    return new ArrayList<>(myStorages.keySet());
  }

  public synchronized Collection<DbSrcStorage> getActiveStorages() {
    return new ArrayList<>(myStorages.values());
  }

  public synchronized void removeBackend(String dataSourceId) {
    myStorages.remove(dataSourceId);
  }
}
