/*
 * A combo box that lists only interpreters whose additional data is remote, with a browse button
 * that opens the interpreters settings dialog. The interpreter selected before the dialog is
 * tracked by its id, so after OK it can be reselected under the name it has after editing. The
 * project configuration is told of that old-to-new name change.
 */
package com.jetbrains.php.remote;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpreterComboBox;
import com.jetbrains.php.config.interpreters.PhpInterpretersConfigurable;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;
import com.jetbrains.php.ui.PhpUiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpRemoteInterpreterComboBox extends PhpInterpreterComboBox {
  /**
   * Filter handed to the superclass. A null value fails the instanceof test, so it is rejected
   * along with local interpreters.
   */
  private static final Condition<PhpSdkAdditionalData> myRemoteInterpreter = new Condition<PhpSdkAdditionalData>() {
    public boolean value(final PhpSdkAdditionalData data) {
      return data instanceof PhpRemoteSdkAdditionalData;
    }
  };

  /**
   * Passes no project or filter and selects nothing; it only wires the browse button.
   */
  public PhpRemoteInterpreterComboBox() {
    initBrowseAction();
  }

  public PhpRemoteInterpreterComboBox(
    @NotNull final Project project,
    @Nullable final String interpreterName) {
    super(project, myRemoteInterpreter);
    reset(interpreterName);
    initBrowseAction();
  }

  private void initBrowseAction() {
    getButton().addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent e) {
        final String oldName = getSelectedItemName();

        // The id is taken before the dialog opens because the user may rename the interpreter
        // there; afterwards the same id maps to the new name.
        final String interpreterId = PhpInterpretersManagerImpl.getInstance(myProject).findInterpreterId(oldName);

        final PhpInterpretersConfigurable interpretersConfigurable =
          new PhpInterpretersConfigurable(myProject, PhpRemoteInterpreterComboBox.this, getSelectedItemName());

        final boolean isOk = PhpUiUtil.editConfigurable(myProject, interpretersConfigurable);

        if (isOk) {
          final String newName = PhpInterpretersManagerImpl.getInstance(myProject).findInterpreterName(interpreterId);
          // Runs only after OK, so settings that still name the old interpreter follow the rename
          // before the box is reset to it.
          PhpProjectConfigurationFacade.getInstance(myProject).updateSelectedInterpreterName(oldName, newName);
          reset(newName);
        }
      }
    });
  }
}
