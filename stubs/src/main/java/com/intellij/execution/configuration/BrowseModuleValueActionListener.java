// Stand-in for the IDE platform's BrowseModuleValueActionListener: a browse button action that puts the chosen value into its field.
package com.intellij.execution.configuration;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public abstract class BrowseModuleValueActionListener implements ActionListener {
  private final Project myProject;
  private TextFieldWithBrowseButton myField;

  protected BrowseModuleValueActionListener(Project project) {
    myProject = project;
  }

  public Project getProject() {
    return myProject;
  }

  public void setField(TextFieldWithBrowseButton field) {
    myField = field;
    field.addActionListener(this);
  }

  public TextFieldWithBrowseButton getField() {
    return myField;
  }

  public void detach() {
    if (myField != null) myField.getButton().removeActionListener(this);
    myField = null;
  }

  /** The value chosen, or null when the user cancelled. */
  protected abstract String showDialog();

  @Override
  public void actionPerformed(ActionEvent e) {
    String value = showDialog();
    if (value != null && myField != null) myField.setText(value);
  }
}
