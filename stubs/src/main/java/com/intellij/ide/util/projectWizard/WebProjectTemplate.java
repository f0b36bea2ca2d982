// Stand-in for the IDE platform's WebProjectTemplate: a project generator offered as a template.
package com.intellij.ide.util.projectWizard;

import com.intellij.platform.ProjectTemplate;
import com.intellij.platform.WebProjectGenerator;

public abstract class WebProjectTemplate<T> extends WebProjectGenerator<T> implements ProjectTemplate {

  public String getHelpId() {
    return null;
  }

  /** Whether the template is among the main ones offered first. */
  public boolean isPrimaryGenerator() {
    return true;
  }
}
