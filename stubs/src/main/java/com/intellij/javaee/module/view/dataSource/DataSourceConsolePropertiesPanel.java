// Stand-in for the database plug-in's DataSourceConsolePropertiesPanel: the data source dialog's console settings tab; empty.
package com.intellij.javaee.module.view.dataSource;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class DataSourceConsolePropertiesPanel {
  private final JPanel myPanel = new JPanel();

  public DataSourceConsolePropertiesPanel(Project project, LocalDataSource tempDataSource, LocalDataSource dataSource,
                                          Disposable parentDisposable) {
  }

  public JComponent getComponent() {
    return myPanel;
  }

  public void saveData(LocalDataSource dataSource) {
  }
}
