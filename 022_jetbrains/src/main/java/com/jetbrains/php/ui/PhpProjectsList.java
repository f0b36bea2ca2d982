/*
 * A single-selection list of IDE projects, each shown by its name with the PHP project icon.
 * setProjects swaps in a new model built over the given list, and getSelectedProject reads back
 * the chosen entry.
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
    super();
    setCellRenderer(new ListCellRendererWrapper() {
      @Override
      public void customize(JList list, Object value, int index, boolean selected, boolean hasFocus) {
        // Values that are not projects get no text or icon from this renderer.
        if (value instanceof Project){
          final Project project = (Project)value;
          final String name = project.getName();
          setText(name);
          setIcon(PhpIcons.PROJECT_ICON);
        }
      }
    });
    getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  }

  public void setProjects(@NotNull List<Project> projects) {
    setModel(new CollectionListModel<>(projects));
  }

  @Nullable
  public Project getSelectedProject() {
    final Object value = getSelectedValue();
    // Null when nothing is selected or when the selected value is not a Project.
    return value instanceof Project ? (Project)value : null;
  }
}
