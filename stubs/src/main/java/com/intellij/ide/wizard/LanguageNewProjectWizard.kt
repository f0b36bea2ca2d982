// Stand-in for the IDE platform's new-project wizard API: a language's entry in the wizard (LanguageNewProjectWizard), a
// step built on another (AbstractNewProjectWizardStep) and setupProjectFromBuilder (the stand-in host makes no projects).
package com.intellij.ide.wizard

import com.intellij.ide.util.projectWizard.WizardContext
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.WebModuleBuilder
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.ui.dsl.builder.Panel

interface LanguageNewProjectWizard {
  val name: String
  val ordinal: Int
  fun isEnabled(context: WizardContext): Boolean = true
  fun createStep(parent: NewProjectWizardLanguageStep): NewProjectWizardStep
}

abstract class AbstractNewProjectWizardStep(private val parentStep: NewProjectWizardStep) : NewProjectWizardStep {
  val propertyGraph: PropertyGraph = PropertyGraph()

  override fun getData(): UserDataHolder = parentStep.data

  open fun setupUI(builder: Panel) {}

  open fun setupProject(project: Project) {}
}

/** Makes the project's module with the builder; none here. */
fun setupProjectFromBuilder(project: Project, builder: WebModuleBuilder<*>): Module? = null
