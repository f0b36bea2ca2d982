// Stand-in for the database plug-in's JdbcConsole: a query console open on a file, with the data source it runs against.
package com.intellij.database.console;

import com.intellij.database.dataSource.AbstractDataSource;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JdbcConsole {
  private static final Map<VirtualFile, JdbcConsole> ourConsoles = new ConcurrentHashMap<>();
  private final AbstractDataSource myTarget;

  public JdbcConsole(VirtualFile file, AbstractDataSource target) {
    myTarget = target;
    ourConsoles.put(file, this);
  }

  public static JdbcConsole getConsole(Project project, VirtualFile file) {
    return file == null ? null : ourConsoles.get(file);
  }

  @SuppressWarnings("unchecked")
  public <T extends AbstractDataSource> T getTarget() {
    return (T)myTarget;
  }
}
