/*
 * A combo box for choosing a mess detector configuration, filled from the project's configuration
 * manager, with its local settings as the default item. Its browse action opens a list editor
 * seeded with the current selection and then resets the box, passing a selection id when the
 * editor reports success.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolConfigurationComboBox;
import com.jetbrains.php.tools.quality.QualityToolProjectConfiguration;
import com.jetbrains.php.ui.PhpUiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MessDetectorConfigurationComboBox extends QualityToolConfigurationComboBox<MessDetectorConfiguration> {
  public MessDetectorConfigurationComboBox(@Nullable Project project) {
    super(project);
  }

  @NotNull
  @Override
  protected ActionListener createBrowserAction(@NotNull final Project project) {
    // Each press reads the selection anew, so the editor opens on whatever item is chosen now.
    return new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        QualityToolConfigurationItem selectedItem = getSelectedItem();
        // A null name is passed when nothing is selected.
        MessDetectorConfigurableList configurableList = new MessDetectorConfigurableList(project, selectedItem == null ? null : selectedItem.getName());
        if (PhpUiUtil.editConfigurable(project, configurableList)) {
          String oldSelectedId = selectedItem == null ? null : selectedItem.getId();
          boolean isDefaultInterpreter = QualityToolProjectConfiguration.isByDefaultInterpreter(oldSelectedId);
          // A selection that is the by-default-interpreter entry is kept; any other is replaced by
          // the item last selected in the editor.
          String newSelectedId = isDefaultInterpreter ? oldSelectedId : configurableList.getLastSelectedItemId();
          reset(project, newSelectedId);
        } else {
          // When the editor returns false, the box reloads with no preferred id.
          reset(project);
        }
      }
    };
  }

  @NotNull
  @Override
  protected List<MessDetectorConfiguration> getItems() {
    return MessDetectorConfigurationManager.getInstance(myProject).getAllSettings();
  }

  @NotNull
  @Override
  protected MessDetectorConfiguration getDefaultItem() {
    return MessDetectorConfigurationManager.getInstance(myProject).getLocalSettings();
  }

}
