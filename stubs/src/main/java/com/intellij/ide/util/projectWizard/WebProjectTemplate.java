// Stand-in for the IDE platform's WebProjectTemplate: a project generator offered as a template.
package com.intellij.ide.util.projectWizard;

import com.intellij.platform.ProjectTemplate;
import com.intellij.platform.WebProjectGenerator;

public abstract class WebProjectTemplate<T> extends WebProjectGenerator<T> implements ProjectTemplate {

  /** No icon of its own by default. */
  @Override
  public javax.swing.Icon getIcon() {
    return null;
  }

  /** The generator's id; by default its name. */
  public String getId() {
    return getName();
  }

  public String getHelpId() {
    return null;
  }

  /** Whether the template is among the main ones offered first. */
  public boolean isPrimaryGenerator() {
    return true;
  }

  /** The settings form, made on first use. */
  public com.intellij.openapi.util.NotNullLazyValue<com.intellij.platform.ProjectGeneratorPeer<T>> createLazyPeer() {
    return com.intellij.openapi.util.NotNullLazyValue.lazy(this::createPeer);
  }
}
