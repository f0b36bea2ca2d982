/*
 * Sets up the settings form for a PHPUnit configuration that runs on a remote PHP interpreter. The
 * constructor looks up the interpreter's SDK data once from the id stored in the settings. That
 * data decides whether each path field gets a remote file browser. The context part of the form
 * shows the bound interpreter but does not let the user change it.
 */
package com.jetbrains.php.remote.phpunit;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkAdditionalData;
import com.jetbrains.php.config.interpreters.PhpSdkDependentConfiguration;
import com.jetbrains.php.remote.PhpRemoteSdkBundle;
import com.jetbrains.php.remote.interpreter.PhpRemoteSdkAdditionalData;
import com.jetbrains.php.remote.interpreter.ui.PhpRemoteInterpreterConfigurationForm;
import com.jetbrains.php.run.deploymentAware.phpunit.PhpUnitContextConfigurationForm;
import com.jetbrains.php.run.deploymentAware.phpunit.PhpUnitRemoteConfigurableForm;
import com.jetbrains.php.run.remote.PhpInvalidSdkTypeException;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkBaseConfigurableForm;
import com.jetbrains.php.testFramework.ui.PhpTestFrameworkBySdkConfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PhpUnitByInterpreterConfigurableForm extends PhpUnitRemoteConfigurableForm<PhpUnitByInterpreterSettings, PhpUnitByInterpreterConfigurableForm.PhpRemoteInterpreterContextForm<PhpUnitByInterpreterSettings>> {
  private static final Logger LOG = Logger.getInstance(PhpUnitByInterpreterConfigurableForm.class);

  /**
   * Set once in the constructor and null when no interpreter matches the stored id. Remote
   * browsing is wired up only when it is a PhpRemoteSdkAdditionalData.
   */
  @Nullable
  private final PhpSdkAdditionalData myRemoteSdkAdditionalData;

  PhpUnitByInterpreterConfigurableForm(@NotNull Project project,
                                       @NotNull PhpUnitByInterpreterSettings settings) {
    super(project, settings);

    final String remoteInterpreterId = settings.getInterpreterId(project);
    // The lookup happens after super(...) so that the settings and project are already known; the
    // field is then used by every later addBrowseFolderListener call.
    myRemoteSdkAdditionalData = PhpInterpretersManagerImpl.getInstance(project).findInterpreterDataById(remoteInterpreterId);
  }

  @Override
  protected void addBrowseFolderListener(@NotNull final Project project, @NotNull final TextFieldWithBrowseButton textField, @NotNull final List<PhpTestFrameworkBaseConfigurableForm.PhpFilePathUpdateListener> listeners) {
    // A null or non-remote SDK record also fails this check, so the field is left with no browse
    // action and only a warning is logged.
    if (!(myRemoteSdkAdditionalData instanceof PhpRemoteSdkAdditionalData)) {
      final String message = PhpRemoteSdkBundle.message("phpunit.by.interpreter.failed.to.browse", mySettings.getInterpreterName(project));
      LOG.warn(message);
      return;
    }
    final PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();

    // This check runs only when assertions are enabled; otherwise a null manager fails at the
    // createRemoteBrowserAction call below.
    assert manager != null: "Remote interpreter can't be executed. Please enable the PHP Remote Interpreter plugin.";

    final String title = PhpRemoteSdkBundle.message("phpunit.by.interpreter.settings.remote.path.title");
    try {
      final ActionListener action = manager.createRemoteBrowserAction(project, myRemoteSdkAdditionalData, title,
                                                                      textField.getTextField(), false);
      // The button is enabled only after a remote browser action has been created for this
      // interpreter.
      textField.getButton().setEnabled(true);
      textField.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Texts are compared before and after browsing so that listeners fire only on a real
          // change. For example, if the field reads "/app/tests" both before and after, no
          // onFileChosen call is made.
          String oldValue = textField.getText();
          action.actionPerformed(e);
          String newValue = textField.getText();
          if (!StringUtil.equals(oldValue, newValue)) {
            for (PhpTestFrameworkBaseConfigurableForm.PhpFilePathUpdateListener listener: listeners) {
              listener.onFileChosen(newValue);
            }
          }
        }
      });
    }
    catch (PhpInvalidSdkTypeException e) {
      // When the interpreter's SDK type is rejected, the browse button is hidden so that no
      // browsing is offered.
      textField.getButton().setVisible(false);
    }
  }

  @NotNull
  @Override
  protected PhpRemoteInterpreterContextForm<PhpUnitByInterpreterSettings> createContextForm(@NotNull final Project project,
                                                                                            @NotNull final PhpUnitByInterpreterSettings config,
                                                                                            @NotNull final JPanel parent) {
    // The parent panel is not used; the form is built from the base form's project and the given
    // settings.
    return new PhpRemoteInterpreterContextForm<PhpUnitByInterpreterSettings>(myProject, config);
  }


  /**
   * Interpreter section of the form that displays the interpreter fixed by the settings in a combo
   * box the user cannot edit.
   */
  public static class PhpRemoteInterpreterContextForm<S extends PhpSdkDependentConfiguration> extends PhpRemoteInterpreterConfigurationForm implements PhpUnitContextConfigurationForm  {
    public PhpRemoteInterpreterContextForm(@NotNull Project project,
                                    final @NotNull S settings) {
      // The settings are wrapped in PhpTestFrameworkBySdkConfig so the base interpreter form can
      // read them.
      super(project, new PhpTestFrameworkBySdkConfig(project, settings));

      setInterpreterEditable(false);

      final String remoteInterpreterId = settings.getInterpreterId();
      // The stored id is turned into a display name, because the combo box is reset by name rather
      // than by id.
      String interpreterName = PhpInterpretersManagerImpl.getInstance(project).findInterpreterName(remoteInterpreterId);

      // The combo box is disabled as well as marked non-editable, so the shown interpreter cannot
      // be swapped.
      myInterpreterComboBox.getComboBox().setEnabled(false);
      myInterpreterComboBox.reset(interpreterName);

    }

  }

}
