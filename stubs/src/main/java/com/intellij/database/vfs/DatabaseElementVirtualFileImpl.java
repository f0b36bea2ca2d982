// Stand-in for the database plug-in's DatabaseElementVirtualFileImpl: the editor file of a database object, which knows its data source.
package com.intellij.database.vfs;

import com.intellij.database.psi.DbDataSource;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public abstract class DatabaseElementVirtualFileImpl extends VirtualFile {
  public abstract DbDataSource findDataSource(Project project);
}
