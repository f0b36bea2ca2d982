package com.intellij.database.dataSource;

import com.intellij.javaee.dataSource.DataSource;
import com.intellij.javaee.dataSource.DataSourceManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.messages.MessageBus;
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

  private static final DataSourceStorage ourGlobal = new DataSourceStorage(null);
  private static final Map<Project, DataSourceStorage> ourProjects = new HashMap<>();

  private final List<LocalDataSource> myDataSources = new CopyOnWriteArrayList<>();
  @Nullable private final Project myProject;

  private DataSourceStorage(@Nullable Project project) {
    myProject = project;
  }

  @NotNull
  public static DataSourceStorage getStorage() {
    return ourGlobal;
  }

  /**
   * The project's data sources: those its settings name, the same that the data source manager gives (and Run SQL
   * Script offers).
   */
  @NotNull
  public static synchronized DataSourceStorage getProjectStorage(@NotNull Project project) {
    return ourProjects.computeIfAbsent(project, p -> {
      DataSourceStorage storage = new DataSourceStorage(p);
      Disposer.register(p, () -> {
        synchronized (DataSourceStorage.class) {
          ourProjects.remove(p);
        }
      });
      for (DataSource dataSource : DataSourceManager.getInstance(p).getDataSources()) {
        if (dataSource instanceof com.intellij.javaee.module.view.dataSource.LocalDataSource local) {
          storage.myDataSources.add(new LocalDataSource(local.getName(), local.getDriverClass(), local.getUrl(), local.getUsername(),
                                                        local.getPassword()));
        }
      }
      return storage;
    });
  }

  /** Listeners on the bus of the storage's project, or of the application for the global storage. */
  @NotNull
  private Listener publisher() {
    MessageBus bus = myProject != null ? myProject.getMessageBus() : ApplicationManager.getApplication().getMessageBus();
    return bus.syncPublisher(TOPIC);
  }

  @NotNull
  public List<LocalDataSource> getDataSources() {
    return myDataSources;
  }

  public void addDataSource(@NotNull LocalDataSource dataSource) {
    if (myDataSources.contains(dataSource)) return;
    myDataSources.add(dataSource);
    publisher().dataSourceAdded(dataSource);
  }

  public void removeDataSource(@NotNull LocalDataSource dataSource) {
    if (myDataSources.remove(dataSource)) publisher().dataSourceRemoved(dataSource);
  }

  /** Marks a stored data source as changed, so what caches it sees a new modification count, and tells the listeners. */
  public void updateDataSource(@NotNull LocalDataSource dataSource) {
    if (!myDataSources.contains(dataSource)) return;
    dataSource.incModificationCount();
    publisher().dataSourceChanged(dataSource);
  }
}
