// Stand-in for the database plug-in's DatabaseElementVirtualFileImpl: the editor file of a database object (or of its source), which knows its data source.
package com.intellij.database.vfs;

import com.intellij.database.psi.DbDataSource;
import com.intellij.database.psi.DbPsiFacade;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

public class DatabaseElementVirtualFileImpl extends VirtualFile {
  private final String myDataSourceId;
  private final ObjectPath myObjectPath;
  private final boolean mySource;
  private boolean myWritable = true;

  public DatabaseElementVirtualFileImpl(String dataSourceId, ObjectPath objectPath, boolean source) {
    myDataSourceId = dataSourceId;
    myObjectPath = objectPath;
    mySource = source;
  }

  public String getDataSourceId() {
    return myDataSourceId;
  }

  public ObjectPath getObjectPath() {
    return myObjectPath;
  }

  public DbDataSource findDataSource(Project project) {
    return DbPsiFacade.getInstance(project).findDataSource(myDataSourceId);
  }

  public void setWritableInner(boolean writable) {
    myWritable = writable;
  }

  public void setWritable(boolean writable) {
    myWritable = writable;
  }

  @Override public boolean isWritable() { return myWritable; }
  @Override public String getName() { return myObjectPath.name + (mySource ? ".sql" : ""); }
  @Override public String getPath() { return myDataSourceId + "/" + myObjectPath; }
  /**
   * Always gives null in this stub, although the platform's VirtualFile declares getFileSystem as
   * never returning null, so callers that go through the file system get a NullPointerException
   * here.
   */
  @Override public VirtualFileSystem getFileSystem() { return null; }
  @Override public VirtualFile getParent() { return null; }
  @Override public VirtualFile[] getChildren() { return VirtualFile.EMPTY_ARRAY; }
  @Override public boolean isDirectory() { return false; }
  @Override public byte[] contentsToByteArray() { return new byte[0]; }
}
