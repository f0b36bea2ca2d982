// Stand-in for the database plug-in's DbSrcModelStorage: where the sources of a data source's model are kept, by project and id.
package com.intellij.database.dataSource.srcStorage;

import com.intellij.openapi.project.Project;

public final class DbSrcModelStorage {
  /** Makes the storage of one data source's model. */
  public interface Factory {
    Project getProject();

    String getDataSourceId();
  }

  private DbSrcModelStorage() {
  }

  /** Where one data source's model keeps its source texts. */
  public static final class Storage {
    public final Project project;
    public final String dataSourceId;

    Storage(Project project, String dataSourceId) {
      this.project = project;
      this.dataSourceId = dataSourceId;
    }
  }

  public static Storage createStorage(Project project, String dataSourceId) {
    return new Storage(project, dataSourceId);
  }

  public static Factory createFactory(Project project, String dataSourceId) {
    return new Factory() {
      public Project getProject() {
        return project;
      }

      public String getDataSourceId() {
        return dataSourceId;
      }
    };
  }
}
