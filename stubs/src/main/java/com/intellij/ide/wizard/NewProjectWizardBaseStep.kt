// Stand-in for the IDE platform's NewProjectWizardBaseStep: the wizard step that holds the new project's name and location.
package com.intellij.ide.wizard

import com.intellij.ide.util.projectWizard.WizardContext

interface NewProjectWizardBaseStep : NewProjectWizardStep {
  val context: WizardContext
  var name: String
  var path: String
}
