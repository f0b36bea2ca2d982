/*
 * Supplies a combo box for choosing a PhpCS configuration, filled with every setting from the
 * project's PhpCSConfigurationManager, with the local settings as its default item. Its browse
 * action opens an editable configuration list on the current selection, then reloads the box and
 * picks which configuration to reselect.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolConfigurationComboBox;
import com.jetbrains.php.tools.quality.QualityToolProjectConfiguration;
import com.jetbrains.php.ui.PhpUiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCSConfigurationComboBox extends QualityToolConfigurationComboBox<PhpCSConfiguration> {
    public PhpCSConfigurationComboBox(@Nullable Project project) {
        super(project);
    }

    @NotNull
    @Override
    protected ActionListener createBrowserAction(@NotNull final Project project) {
        ActionListener listener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                QualityToolConfigurationItem item = getSelectedItem();
                // A null selection opens the list with no name to preselect.
                PhpCSConfigurableList configurableList = new PhpCSConfigurableList(project,
                        item == null ? null : item.getName());
                // Only a true result from editConfigurable reselects by id; otherwise the box is
                // simply reset.
                if (PhpUiUtil.editConfigurable(project, configurableList)) {
                    String oldSelectedId = item == null ? null : item.getId();
                    boolean byDefaultInterpreter = QualityToolProjectConfiguration.isByDefaultInterpreter(oldSelectedId);
                    // An old id that isDefaultInterpreter accepts stays selected; any other id, or
                    // none, yields to the list's last selected item.
                    String newSelectedId = byDefaultInterpreter ? oldSelectedId : configurableList.getLastSelectedItemId();
                    reset(project, newSelectedId);
                } else {
                    reset(project);
                }
            }
        };
        return listener;
    }

    @NotNull
    @Override
    protected List<PhpCSConfiguration> getItems() {
        // The raw list is returned unchecked as the typed list.
        List allSettings = PhpCSConfigurationManager.getInstance(this.myProject).getAllSettings();
        return allSettings;
    }

    @NotNull
    @Override
    protected PhpCSConfiguration getDefaultItem() {
        return PhpCSConfigurationManager.getInstance(this.myProject).getLocalSettings();
    }

}
