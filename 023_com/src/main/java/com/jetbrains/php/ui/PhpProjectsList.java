/*
 * Shows IDE projects in a list where at most one can be picked. setProjects replaces the whole
 * model with the given list, the renderer draws each Project as its name with the project icon,
 * and getSelectedProject hands back the chosen entry.
 */
package com.jetbrains.php.ui;

import com.intellij.openapi.project.Project;
import com.intellij.ui.CollectionListModel;
import com.intellij.ui.ListCellRendererWrapper;
import com.intellij.ui.components.JBList;
import com.jetbrains.php.PhpIcons;

import java.util.List;

import javax.swing.JList;
import javax.swing.ListSelectionModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpProjectsList extends JBList {

  public PhpProjectsList() {
    setCellRenderer(new ListCellRendererWrapper() {
      @Override
      public void customize(JList list, Object value, int index, boolean selected, boolean hasFocus) {
        // Values that are not a Project get no text or icon set here and keep the wrapper's
        // defaults.
        if (value instanceof Project) {
          Project project = (Project)value;
          String name = project.getName();
          setText(name);
          setIcon(PhpIcons.PROJECT_ICON);
        }
      }
    });

    // Single selection keeps getSelectedProject down to one value.
    getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  }

  public void setProjects(@NotNull List<Project> projects) {
    setModel(new CollectionListModel(projects));
  }

  @Nullable
  public Project getSelectedProject() {
    Object selectedValue = getSelectedValue();
    // Null when nothing is selected or the selected value is not a Project.
    return selectedValue instanceof Project ? (Project)selectedValue : null;
  }
}
