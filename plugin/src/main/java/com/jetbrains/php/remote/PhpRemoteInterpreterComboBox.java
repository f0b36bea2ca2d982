/*
 * Combo box listing only PHP interpreters whose additional data is remote. Its button opens the
 * interpreters settings dialog on the selected entry. When the dialog is confirmed, the
 * interpreter is looked up again by the id taken beforehand. The project's selected interpreter
 * name is then updated from the old name to the new one, and the box is reset to it, so a rename
 * made in the dialog carries through.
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
   * Filter handed to the superclass; null data fails the instanceof test and is excluded.
   */
  private static final Condition<PhpSdkAdditionalData> myRemoteInterpreter =
    new Condition<PhpSdkAdditionalData>() {
      @Override
      public boolean value(final PhpSdkAdditionalData data) {
        return data instanceof PhpRemoteSdkAdditionalData;
      }
    };

  public PhpRemoteInterpreterComboBox() {
    initBrowseAction();
  }

  public PhpRemoteInterpreterComboBox(final @NotNull Project project, final @Nullable String interpreterName) {
    super(project, myRemoteInterpreter);
    reset(interpreterName);
    initBrowseAction();
  }

  private void initBrowseAction() {
    getButton().addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The id is captured before the dialog because the name may be edited there; after OK the
        // id maps back to the current name.
        final String name = getSelectedItemName();
        final String interpreterId = PhpInterpretersManagerImpl.getInstance(myProject).findInterpreterId(name);

        final PhpInterpretersConfigurable interpretersConfigurable =
          new PhpInterpretersConfigurable(myProject, getSelectedItemName());
        final boolean isOk = PhpUiUtil.editConfigurable(myProject, interpretersConfigurable);
        if (isOk) {
          final String newInterpreterName = PhpInterpretersManagerImpl.getInstance(myProject).findInterpreterName(interpreterId);
          PhpProjectConfigurationFacade.getInstance(myProject).updateSelectedInterpreterName(name, newInterpreterName);
          reset(newInterpreterName);
        }
      }
    });
  }
}
