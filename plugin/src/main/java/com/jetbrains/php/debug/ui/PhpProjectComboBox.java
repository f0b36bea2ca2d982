/*
 * A combo box of projects that shows each entry by its name with the PHP project icon. setProjects
 * replaces the whole model with the given list and selects one project, and getSelectedProject
 * casts the current selection back to Project.
 */
package com.jetbrains.php.debug.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.ui.CollectionComboBoxModel;
import com.intellij.ui.ListCellRendererWrapper;
import com.jetbrains.php.PhpIcons;

import java.util.List;

import javax.swing.JList;

import org.jetbrains.annotations.NotNull;

public class PhpProjectComboBox extends ComboBox {

  public PhpProjectComboBox() {
    setRenderer(new ListCellRendererWrapper<Project>() {

      @Override
      public void customize(JList list, Project item, int index, boolean selected, boolean hasFocus) {
        // A null item, as with an empty selection, keeps the wrapper's default rendering.
        if (item != null) {
          setText(item.getName());
          setIcon(PhpIcons.PROJECT_ICON);
        }
      }
    });
  }

  public Project getSelectedProject() {
    return (Project) getSelectedItem();
  }

  public void setProjects(@NotNull List<Project> projects, @NotNull Project selected) {
    setModel(new CollectionComboBoxModel(projects));
    setSelectedItem(selected);
  }
}
