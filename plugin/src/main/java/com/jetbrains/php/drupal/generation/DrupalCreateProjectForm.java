/*
 * Swing form for the Drupal project wizard that wraps a settings panel in a one-cell grid panel.
 * Any change in that panel re-validates it and tells each registered listener whether the settings
 * are now valid. On request, the panel's current values are copied into a new enabled settings
 * state and wrapped for the generator.
 */
package com.jetbrains.php.drupal.generation;

import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.platform.WebProjectGenerator;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.containers.ContainerUtilRt;
import com.jetbrains.php.drupal.settings.DrupalDataService;
import com.jetbrains.php.drupal.settings.DrupalSettingsPanel;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class DrupalCreateProjectForm {

    /**
     * Listeners notified with the validity flag after each panel change.
     */
    private final List<WebProjectGenerator.SettingsStateListener> myStateListeners;

    private DrupalSettingsPanel mySettingsPanel;
    private JPanel myMainPanel;

    public DrupalCreateProjectForm() {
        // Must run before the panel listener is attached, because setupUI creates the settings
        // panel.
        setupUI();
        myStateListeners = ContainerUtilRt.newArrayList();

        fireStateChanged();
        Runnable listener = new Runnable() {
            public void run() {
                fireStateChanged();
            }
        };

        // Every edit in the settings panel re-runs validation and notifies the listeners.
        mySettingsPanel.addComponentChangesListener(listener);
    }

    private void createUIComponents() {
        mySettingsPanel = new DrupalSettingsPanel(null, false);
    }

    public JComponent getContentPane() {
        return myMainPanel;
    }

    public DrupalProjectGeneratorSettings getSettings() {
        // A fresh state is marked enabled, and the panel then writes its field values into it.
        DrupalDataService.State state = new DrupalDataService.State();
        state.setEnabled(true);
        mySettingsPanel.apply(state);

        return new DrupalProjectGeneratorSettings(state);
    }

    public ValidationInfo validate() {
        final String validationMessage = mySettingsPanel.getValidationMessage();
        // A null result means the settings are valid; otherwise the panel's message becomes the
        // validation error.
        return validationMessage == null ? null : new ValidationInfo(validationMessage);
    }

    public void addSettingsStateListener(WebProjectGenerator.SettingsStateListener l) {
        myStateListeners.add(l);
    }

    private void fireStateChanged() {
        final boolean validSettings = validate() == null;
        for (WebProjectGenerator.SettingsStateListener listener : myStateListeners) {
            listener.stateChanged(validSettings);
        }
    }

    private void setupUI() {
        // Creates the settings panel first, since the panel below needs its root component.
        createUIComponents();
        JPanel panel = new JPanel();
        myMainPanel = panel;
        panel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        // One cell at row 0, column 0, with a minimum height of 110 and no minimum width.
        panel.add(mySettingsPanel.getRootComponent(),
                new GridConstraints(0, 0, 1, 1, 1, 1, 3, 3, new Dimension(-1, 110), null, null));
    }

    public JComponent getRootComponent() {
        return myMainPanel;
    }

}
