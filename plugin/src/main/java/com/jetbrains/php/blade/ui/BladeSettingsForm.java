/*
 * Combines a text-tags sub-form and a directives sub-form into one tabbed settings panel, and
 * passes isModified, apply and reset on to both against the state of a
 * BladeInjectionMappingService. The constructor builds the empty tab panels first, then places
 * each sub-form's component inside its tab. isModified and reset read the service's current state,
 * while apply builds a new state from both sub-forms and hands it back to the service.
 */
package com.jetbrains.php.blade.ui;

import com.intellij.ui.components.JBTabbedPane;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.jetbrains.php.blade.injection.BladeInjectionMappingService;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class BladeSettingsForm {
  private JPanel myMainPanel;
  private JPanel myDirectivesPanel;
  private JPanel myTextBlocksPanel;

  private BladeTextBlocksSettingsForm myTextForm;
  private BladeDirectivesSettingsForm myDirectivesForm;

  public BladeSettingsForm() {
    // Must run before the sub-forms are added, because myDirectivesPanel and myTextBlocksPanel
    // stay null until setupUI assigns them.
    setupUI();
    myTextForm = new BladeTextBlocksSettingsForm();
    myDirectivesForm = new BladeDirectivesSettingsForm();
    myDirectivesPanel.add(myDirectivesForm.createComponent(), BorderLayout.CENTER);
    myTextBlocksPanel.add(myTextForm.createComponent(), BorderLayout.CENTER);
  }

  public JComponent createComponent() {
    return myMainPanel;
  }

  public boolean isModified(BladeInjectionMappingService mappingService) {
    BladeInjectionMappingService.BladeState state = mappingService.getState();
    // Returns as soon as one sub-form reports a change, so the directives form is not checked when
    // the text form already differs.
    if (myTextForm.isModified(state)) {
      return true;
    }

    if (myDirectivesForm.isModified(state)) {
      return true;
    }
    return false;
  }

  /**
   * Starts from a fresh state rather than the service's own, so afterwards the service holds only
   * what the two sub-forms write into it; the state is the user's, not the built-in defaults, and the
   * service reparses Blade files where it changed.
   */
  public void apply(BladeInjectionMappingService instance) {
    BladeInjectionMappingService.BladeState stateToChange = new BladeInjectionMappingService.BladeState();
    stateToChange.setDefault(false);
    myTextForm.apply(stateToChange);
    myDirectivesForm.apply(stateToChange);

    instance.resetFormState(stateToChange);
  }

  public void reset(BladeInjectionMappingService instance) {
    // Both sub-forms load from the single state object that getState returns.
    BladeInjectionMappingService.BladeState state = instance.getState();
    myTextForm.reset(state);
    myDirectivesForm.reset(state);
  }

  // Builds the main panel with one tab for text tags and one for directives.
  private void setupUI() {
    JPanel mainPanel = new JPanel();
    myMainPanel = mainPanel;
    mainPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    JTabbedPane tabbedPane = new JBTabbedPane();
    // The tabbed pane is the only child in the one-cell grid, with a preferred size of 200 by 200.
    mainPanel.add(tabbedPane, new GridConstraints(0, 0, 1, 1, 0, 3, 7, 7, null, new Dimension(200, 200), null));

    Container textTab = new JPanel();
    textTab.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    // Tab titles come from the messages/BladeBundle resource bundle; getString throws
    // MissingResourceException if the key is absent.
    tabbedPane.addTab(ResourceBundle.getBundle("messages/BladeBundle").getString("settings.tab.text.tags"), null,
                      textTab, null);
    JPanel textBlocksPanel = new JPanel();
    myTextBlocksPanel = textBlocksPanel;
    // BorderLayout lets the sub-form component that the constructor adds at CENTER fill the whole
    // tab.
    textBlocksPanel.setLayout(new BorderLayout(0, 0));
    textTab.add(textBlocksPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));

    Container directivesTab = new JPanel();
    directivesTab.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    tabbedPane.addTab(ResourceBundle.getBundle("messages/BladeBundle").getString("settings.tab.directives"), null,
                      directivesTab, null);
    JPanel directivesPanel = new JPanel();
    myDirectivesPanel = directivesPanel;
    directivesPanel.setLayout(new BorderLayout(0, 0));
    directivesTab.add(directivesPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
  }

  /**
   * Returns the same panel as createComponent.
   */
  public JComponent getRootComponent() {
    return myMainPanel;
  }
}
