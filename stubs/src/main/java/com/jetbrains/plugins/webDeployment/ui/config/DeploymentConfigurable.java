// Stand-in for the deployment plugin's DeploymentConfigurable: the deployment settings page.
package com.jetbrains.plugins.webDeployment.ui.config;

import com.intellij.openapi.project.Project;

public class DeploymentConfigurable implements com.intellij.openapi.options.Configurable {
  private final Project myProject;

  public DeploymentConfigurable(Project project) {
    myProject = project;
  }


  /** Opens the deployment settings on the given tab; no settings window is shown here. */
  public static void show(java.awt.Component parent, boolean modal, Project project, int tab) {
  }

  @Override
  public String getDisplayName() {
    return "Deployment";
  }

  /** The page's component; the stand-in page is empty. */
  @Override
  public javax.swing.JComponent createComponent() {
    return new javax.swing.JPanel();
  }

  @Override
  public boolean isModified() {
    return false;
  }

  @Override
  public void apply() {
  }
}
