/*
 * Wraps the workshop settings panel in a one-cell grid form for the new-project wizard and turns
 * its current selection into a PhpStormWorkshopState. The constructor runs setupUI, which first
 * creates the settings panel and then places its root component. getSettings reads that panel on
 * every call, so the returned state reflects the selection at call time. getContentPane and
 * getRootComponent return the same panel.
 */
package com.jetbrains.php.workshop.generation;

import com.intellij.platform.WebProjectGenerator;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.containers.ContainerUtilRt;

import java.awt.Insets;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class PhpStormCreateWorkShopForm {
  private JPanel myMainPanel;
  private PhpStormWorkshopSettingsPanel mySettingsPanel;
  private final List<WebProjectGenerator.SettingsStateListener> myStateListeners;

  public PhpStormCreateWorkShopForm() {
    setupUI();
    myStateListeners = ContainerUtilRt.newArrayList();
  }

  public JComponent getContentPane() {
    return myMainPanel;
  }

  private void createUIComponents() {
    // Passing onCreate as true keeps the type label and combo box visible; no project is given.
    mySettingsPanel = new PhpStormWorkshopSettingsPanel(null, false, true);
  }

  public PhpStormWorkshopState getSettings() {
    PhpStormWorkshopState state = new PhpStormWorkshopState();
    mySettingsPanel.apply(state);
    return state;
  }

  public void addSettingsStateListener(WebProjectGenerator.SettingsStateListener stateListener) {
    myStateListeners.add(stateListener);
  }

  // Builds the form layout: the settings panel fills the single grid cell.
  private void setupUI() {
    // Must run first, since mySettingsPanel stays null until createUIComponents assigns it and the
    // add below would fail without it.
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
