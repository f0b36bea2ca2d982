// Stand-in for the deployment plugin's CreateWebProjectWizardContributor: lets a plugin add or wrap pages of the
// "new project from a server" wizard and set up the project it makes.
package com.jetbrains.plugins.webDeployment.actions.createproject;

import com.intellij.ide.wizard.AbstractWizardStepEx;
import com.intellij.openapi.project.Project;

import java.util.Collection;

public interface CreateWebProjectWizardContributor {
  Collection<? extends AbstractWizardStepEx> createStepsToAppend(CreateProjectModel model);

  AbstractWizardStepEx decorateStep(AbstractWizardStepEx step, CreateProjectModel model);

  void applyToNewProject(Project newProject, CreateProjectModel model);
}
