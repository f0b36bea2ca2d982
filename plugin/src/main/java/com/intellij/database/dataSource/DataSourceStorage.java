package com.intellij.database.dataSource;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The local data sources of the application (global ones) or of one project. Listeners subscribe to
 * TOPIC on the message bus of the application or the project.
 */
public final class DataSourceStorage {
  public static final Topic<Listener> TOPIC = new Topic<>(Listener.class);

  public interface Listener extends EventListener {
    default void dataSourceAdded(@NotNull LocalDataSource dataSource) {
    }

    default void dataSourceRemoved(@NotNull LocalDataSource dataSource) {
    }

    /** Null when many data sources changed at once. */
    default void dataSourceChanged(@Nullable LocalDataSource dataSource) {
    }
  }

  private static final DataSourceStorage ourGlobal = new DataSourceStorage();
  private static final Map<Project, DataSourceStorage> ourProjects = new HashMap<>();

  private final List<LocalDataSource> myDataSources = new CopyOnWriteArrayList<>();

  @NotNull
  public static DataSourceStorage getStorage() {
    return ourGlobal;
  }

  @NotNull
  public static synchronized DataSourceStorage getProjectStorage(@NotNull Project project) {
    return ourProjects.computeIfAbsent(project, p -> new DataSourceStorage());
  }

  @NotNull
  public List<LocalDataSource> getDataSources() {
    return myDataSources;
  }

  public void addDataSource(@NotNull LocalDataSource dataSource) {
    if (!myDataSources.contains(dataSource)) myDataSources.add(dataSource);
  }

  public void removeDataSource(@NotNull LocalDataSource dataSource) {
    myDataSources.remove(dataSource);
  }

  /** Marks a stored data source as changed, so what caches it sees a new modification count. */
  public void updateDataSource(@NotNull LocalDataSource dataSource) {
    if (myDataSources.contains(dataSource)) dataSource.incModificationCount();
  }
}
