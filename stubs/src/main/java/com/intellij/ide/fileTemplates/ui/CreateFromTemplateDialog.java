// Stand-in for the IDE platform's CreateFromTemplateDialog: asks for a file template's custom attributes (no UI here: no fields, nothing entered).
package com.intellij.ide.fileTemplates.ui;

import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.actions.AttributesDefaults;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.psi.PsiDirectory;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.util.Properties;

public class CreateFromTemplateDialog extends DialogWrapper {
  private final Properties myProperties;

  public CreateFromTemplateDialog(Project project, PsiDirectory directory, FileTemplate template,
                                  AttributesDefaults attributesDefaults, Properties defaultProperties) {
    super(project);
    myProperties = defaultProperties == null ? new Properties() : defaultProperties;
  }

  @Override
  protected JComponent createCenterPanel() {
    return new JPanel();
  }

  public Properties getEnteredProperties() {
    return myProperties;
  }
}
