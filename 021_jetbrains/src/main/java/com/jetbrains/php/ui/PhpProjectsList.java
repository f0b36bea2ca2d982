/*
 * Shows projects in a single-selection list, each with its name and the project icon. Callers fill
 * it with setProjects and read the choice back with getSelectedProject.
 */
package com.jetbrains.php.ui;

import com.intellij.ide.ui.ListCellRendererWrapper;
import com.intellij.openapi.project.Project;
import com.intellij.ui.CollectionListModel;
import com.intellij.ui.components.JBList;
import com.jetbrains.php.PhpIcons;

import java.util.List;

import javax.swing.JList;
import javax.swing.ListSelectionModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpProjectsList extends JBList {
  public PhpProjectsList() {
    setCellRenderer(new ListCellRendererWrapper(getCellRenderer()) {
      @Override
      public void customize(JList list, Object value, int index, boolean selected, boolean hasFocus) {
        // Values that are not projects keep the wrapped default rendering.
        if (value instanceof Project) {
          Project project = (Project)value;
          String name = project.getName();
          setText(name);
          setIcon(PhpIcons.PROJECT_ICON);
        }
      }
    });
    getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  }

  public void setProjects(@NotNull List<Project> projects) {
    // Installs a whole new model; JList.setModel clears the old selection.
    setModel(new CollectionListModel(projects));
  }

  @Nullable
  public Project getSelectedProject() {
    // Returns null when nothing is selected or the selected value is not a project.
    Object selectedValue = getSelectedValue();
    if (selectedValue instanceof Project) {
      return (Project)selectedValue;
    }
    return null;
  }
}
