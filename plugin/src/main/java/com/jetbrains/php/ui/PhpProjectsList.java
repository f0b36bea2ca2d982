/*
 * Shows IDE projects in a single-selection Swing list, rendering each by its name with the PHP
 * project icon. Callers replace the whole content with setProjects and read the choice back with
 * getSelectedProject, which gives null when nothing is selected or the value is not a Project.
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
        public void customize(final JList list, final Object value, final int index, final boolean selected, final boolean hasFocus) {
          // Values that are not Projects get no text or icon set here.
          if (value instanceof Project) {
            final Project project = (Project) value;
            final String name = project.getName();
            setText(name);
            setIcon(PhpIcons.PROJECT_ICON);
          }
        }
      });
      // Allows at most one chosen project, matching the single result of getSelectedProject.
      getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    public void setProjects(@NotNull final List<Project> projects) {
      // Each call installs a new model built from the given list instead of updating the current
      // one.
      setModel(new CollectionListModel(projects));
    }

    @Nullable
    public Project getSelectedProject() {
      final Object value = getSelectedValue();
      return value instanceof Project ? (Project)value : null;
    }
  }
