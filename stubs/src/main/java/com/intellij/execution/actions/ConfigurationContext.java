// Stand-in for the IDE platform's ConfigurationContext: the place in the code a run configuration is made for.
package com.intellij.execution.actions;

import com.intellij.execution.Location;
import com.intellij.execution.PsiLocation;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

public class ConfigurationContext {
  private final Location<PsiElement> myLocation;
  private final DataContext myDataContext;

  public ConfigurationContext(PsiElement element) {
    myLocation = element == null ? null : new PsiLocation<>(element.getProject(), element);
    myDataContext = dataId -> null;
  }

  public Location getLocation() {
    return myLocation;
  }

  public PsiElement getPsiLocation() {
    return myLocation == null ? null : myLocation.getPsiElement();
  }

  public Project getProject() {
    return myLocation == null ? null : myLocation.getProject();
  }

  public DataContext getDataContext() {
    return myDataContext;
  }

  // No producers are registered without a host, so no configuration comes from the context.
  public RunnerAndConfigurationSettings getConfiguration() {
    return null;
  }
}
