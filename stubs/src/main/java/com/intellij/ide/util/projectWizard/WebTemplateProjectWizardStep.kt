// Stand-in for the IDE platform's WebTemplateProjectWizardStep: the wizard step that makes a project with a web project template.
package com.intellij.ide.util.projectWizard

import com.intellij.ide.wizard.AbstractNewProjectWizardStep
import com.intellij.ide.wizard.NewProjectWizardBaseStep
import com.intellij.openapi.project.Project

class WebTemplateProjectWizardStep<T>(parent: NewProjectWizardBaseStep, val projectTemplate: WebProjectTemplate<T>) :
  AbstractNewProjectWizardStep(parent) {
  /** The stand-in host makes no projects, so there is nothing to generate into. */
  override fun setupProject(project: Project) {}
}
