// Stand-in for the database plug-in's DataSourceSchemasAndTablesPanel: the data source dialog's tab choosing schemas and tables; empty.
package com.intellij.javaee.module.view.dataSource;

import com.intellij.openapi.ui.DialogWrapper;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class DataSourceSchemasAndTablesPanel {
  private final JPanel myPanel = new JPanel();

  public DataSourceSchemasAndTablesPanel(DialogWrapper dialog) {
  }

  public JComponent getComponent() {
    return myPanel;
  }

  public void saveData(LocalDataSource dataSource) {
  }
}
