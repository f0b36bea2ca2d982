// Stand-in for the IDE platform's EnvironmentVariablesComponent: the environment variables field of a run configuration editor.
package com.intellij.execution.configuration;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.util.LinkedHashMap;
import java.util.Map;

public class EnvironmentVariablesComponent extends JPanel {
  private final JLabel myLabel = new JLabel("Environment variables:");
  private Map<String, String> myEnvs = new LinkedHashMap<>();
  private boolean myPassParentEnvs = true;
  private JComponent myAnchor;

  /**
   * Only the label is laid out here. The IDE's component also holds an editable variables field,
   * so a user cannot change the variables through this one.
   */
  public EnvironmentVariablesComponent() {
    super(new BorderLayout());
    add(myLabel, BorderLayout.NORTH);
  }

  public Map<String, String> getEnvs() {
    return myEnvs;
  }

  public void setEnvs(Map<String, String> envs) {
    myEnvs = new LinkedHashMap<>(envs);
  }

  public boolean isPassParentEnvs() {
    return myPassParentEnvs;
  }

  public void setPassParentEnvs(boolean passParentEnvs) {
    myPassParentEnvs = passParentEnvs;
  }

  public void setText(String text) {
    myLabel.setText(text);
  }

  /** Where the label sits: a BorderLayout constraint. */
  public void setLabelLocation(String labelLocation) {
    remove(myLabel);
    add(myLabel, labelLocation);
  }

  public void setAnchor(JComponent anchor) {
    myAnchor = anchor;
  }

  public JComponent getAnchor() {
    return myAnchor;
  }
}
