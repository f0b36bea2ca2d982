// Stand-in for the database plug-in's DatabaseTableVirtualFileImpl: the editor file of a table's data; none exists here.
package com.intellij.persistence.database.vfs;

import com.intellij.javaee.dataSource.DatabaseTableData;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class DatabaseTableVirtualFileImpl extends VirtualFile {
  public static DatabaseTableVirtualFileImpl findFile(Project project, DatabaseTableData data) {
    return null;
  }
}
