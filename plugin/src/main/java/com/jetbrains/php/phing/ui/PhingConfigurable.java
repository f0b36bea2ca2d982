/*
 * Shows a single text field for the Phing executable path and keeps it in step with the project's
 * PhingStateService. createComponent must run first: it builds the field and loads the stored path
 * through reset, and the other methods read that field.
 */
package com.jetbrains.php.phing.ui;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.phing.PhingBundle;
import com.jetbrains.php.phing.PhingStateService;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The Phing settings page: the path of the Phing executable.
 */
public final class PhingConfigurable implements Configurable {
  private final Project myProject;
  private JTextField myPathField;

  public PhingConfigurable(Project project) {
    myProject = project;
  }

  @Override
  public String getDisplayName() {
    return PhingBundle.message("phing.configurable.name");
  }

  @Override
  public JComponent createComponent() {
    myPathField = new JTextField();
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(new JLabel(PhingBundle.message("phing.configurable.path.label")), BorderLayout.WEST);
    panel.add(myPathField, BorderLayout.CENTER);
    reset();
    return panel;
  }

  @Override
  public boolean isModified() {
    // Compares the trimmed text with the stored path, so surrounding spaces alone do not count as
    // a change; before the field exists nothing counts as modified.
    return myPathField != null && !myPathField.getText().trim().equals(PhingStateService.getInstance(myProject).getPhingPath());
  }

  @Override
  public void apply() {
    // Stores the trimmed text, matching the comparison in isModified.
    PhingStateService.getInstance(myProject).setPhingPath(myPathField.getText().trim());
  }

  @Override
  public void reset() {
    if (myPathField != null) myPathField.setText(PhingStateService.getInstance(myProject).getPhingPath());
  }
}
