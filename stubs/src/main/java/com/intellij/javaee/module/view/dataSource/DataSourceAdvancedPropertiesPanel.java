// Stand-in for the database plug-in's DataSourceAdvancedPropertiesPanel: the data source dialog's tab of driver properties; empty.
package com.intellij.javaee.module.view.dataSource;

import com.intellij.openapi.ui.DialogWrapper;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class DataSourceAdvancedPropertiesPanel {
  private final JPanel myPanel = new JPanel();

  public DataSourceAdvancedPropertiesPanel(DialogWrapper dialog) {
  }

  public JComponent getComponent() {
    return myPanel;
  }

  public void saveData(LocalDataSource dataSource) {
  }
}
