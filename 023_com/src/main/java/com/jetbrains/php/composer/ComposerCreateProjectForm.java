/*
 * Builds the settings form for a new Composer project from a package form and a settings panel,
 * and reports to registered listeners whether the form is currently valid. Both parts share one
 * callback that re-runs validation on every change. getSettings then gathers the package, version,
 * command-line parameters and execution data into one ComposerProjectSettings.
 */
package com.jetbrains.php.composer;

import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.platform.WebProjectGenerator;
import com.intellij.util.containers.ContainerUtilRt;
import com.jetbrains.php.composer.addDependency.AddDependencyForm;
import com.jetbrains.php.composer.addDependency.AddDependencySettingsPanel;
import com.jetbrains.php.composer.addDependency.ComposerPackage;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerCreateProjectForm {
  private AddDependencyForm myAddDependencyForm;
  private AddDependencySettingsPanel myAddDependencySettingsPanel;

  private JPanel myMainPanel;

  /**
   * Listeners are told in the order they were added, and none can be removed.
   */
  private final List<WebProjectGenerator.SettingsStateListener> myStateListeners;

  public ComposerCreateProjectForm() {
    myStateListeners = ContainerUtilRt.newArrayList();
    // No listener can be registered yet, so this only runs validate. Both components must already
    // be set here, or these lines throw.
    fireStateChanged();
    myAddDependencySettingsPanel.resetOrGuessDefaults();
  }

  private void createUIComponents() {
    // One callback is shared by both components, so a change in either re-validates the whole form
    // and notifies every listener.
    Runnable consumer = () -> fireStateChanged();
    myAddDependencyForm = new AddDependencyForm(true, true, consumer, true);
    myAddDependencySettingsPanel = new AddDependencySettingsPanel(consumer, ProjectManager.getInstance().getDefaultProject());
  }

  public JComponent getContentPane() {
    return myMainPanel;
  }

  @Nullable
  public ValidationInfo validate()  {
    // The package form is checked first and its error wins. The settings panel is checked only
    // when the form passes, and null means both are valid.
    ValidationInfo validationInfo = myAddDependencyForm.validate();
    if (validationInfo != null) {
      return validationInfo;
    }
    return myAddDependencySettingsPanel.validate();
  }

  public void addSettingsStateListener(final WebProjectGenerator.SettingsStateListener stateListener) {
    myStateListeners.add(stateListener);
  }

  private void fireStateChanged() {
    // Validity is computed once and the same value goes to every listener.
    boolean isValid = validate() == null;
    for (WebProjectGenerator.SettingsStateListener stateListener : myStateListeners) {
      stateListener.stateChanged(isValid);
    }
  }

  @NotNull
  public ComposerProjectSettings getSettings() {
    boolean isDownloadPhar = myAddDependencySettingsPanel.isDownloadPhar();
    ComposerPackage selectedPackage = myAddDependencyForm.getSelectedPackage();
    // A package must be selected. With assertions disabled, a null package passes through into the
    // settings.
    assert selectedPackage != null;
    String version = myAddDependencyForm.getVersion();
    String commandParameters = myAddDependencySettingsPanel.getCommandLineParameters();
    ComposerDataService.ExecutionData executionData = myAddDependencySettingsPanel.getExecutionData();
    return new ComposerProjectSettings(isDownloadPhar, selectedPackage, version, commandParameters, executionData);
  }
}
