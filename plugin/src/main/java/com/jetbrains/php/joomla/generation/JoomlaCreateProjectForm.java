/*
 * Hosts the Joomla settings panel in the new-project wizard and reports whether its input is
 * valid. Every change in the panel re-runs validate() and tells each registered
 * SettingsStateListener whether the settings are valid. getSettings then turns the panel's values
 * into generator settings with Joomla enabled.
 */
package com.jetbrains.php.joomla.generation;

import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.platform.WebProjectGenerator;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.containers.ContainerUtilRt;
import com.jetbrains.php.joomla.settings.JoomlaDataService;
import com.jetbrains.php.joomla.settings.JoomlaSettingsPanel;

import java.awt.Insets;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nullable;

public class JoomlaCreateProjectForm {

  private JPanel myMainPanel;
  private JoomlaSettingsPanel mySettingsPanel;
  private final List<WebProjectGenerator.SettingsStateListener> myStateListeners;

  public JoomlaCreateProjectForm() {
    // setupUI creates mySettingsPanel through createUIComponents, so it must run before the change
    // listener is attached below.
    setupUI();
    // The list has to exist before fireStateChanged, which iterates over it.
    myStateListeners = ContainerUtilRt.newArrayList();
    fireStateChanged();

    Runnable listener = new Runnable() {
      @Override
      public void run() {
        fireStateChanged();
      }
    };

    mySettingsPanel.addComponentChangesListener(listener, null);
  }

  private void createUIComponents() {
    mySettingsPanel = new JoomlaSettingsPanel(null, false, true);
  }

  public JComponent getContentPane() {
    return myMainPanel;
  }

  public JoomlaProjectGeneratorSettings getSettings() {
    // A fresh state is built on each call, so the result does not share any stored project state.
    // Enabled is set to true before the panel writes its values into it.
    JoomlaDataService.State state = new JoomlaDataService.State();
    state.setEnabled(true);
    mySettingsPanel.apply(state);
    return new JoomlaProjectGeneratorSettings(state);
  }

  @Nullable
  public ValidationInfo validate() {
    String validationMessage = mySettingsPanel.getValidationMessage();
    if (validationMessage == null) {
      return null;
    }

    return new ValidationInfo(validationMessage);
  }

  public void addSettingsStateListener(WebProjectGenerator.SettingsStateListener stateListener) {
    myStateListeners.add(stateListener);
  }

  private void fireStateChanged() {
    // Valid means the panel returned no validation message.
    boolean validSettings = validate() == null;
    for (WebProjectGenerator.SettingsStateListener listener : myStateListeners) {
      listener.stateChanged(validSettings);
    }
  }

  // Form layout: a single cell holding the settings panel
  private void setupUI() {
    createUIComponents();
    JPanel panel = new JPanel();
    myMainPanel = panel;
    panel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel.add(mySettingsPanel.getRootComponent(),
        new GridConstraints(0, 0, 1, 1, 1, 1, 3, 3, null, null, null));
  }

  public JComponent getRootComponent() {
    return myMainPanel;
  }

}
