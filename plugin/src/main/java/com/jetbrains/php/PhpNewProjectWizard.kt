/*
 * Registers PHP as a language in the new-project wizard, enabled only in IDEA Ultimate. Its step
 * places the ComposerPanel in the wizard form. On project setup it configures a web module whose
 * setupModule can generate a Composer project from the panel's dependency lists. useComposer
 * delegates to the panel's property, so the checkbox and the wizard data interface share one
 * value.
 */
package com.jetbrains.php

import com.intellij.ide.util.projectWizard.WizardContext
import com.intellij.ide.wizard.AbstractNewProjectWizardStep
import com.intellij.ide.wizard.LanguageNewProjectWizard
import com.intellij.ide.wizard.NewProjectWizardLanguageStep
import com.intellij.ide.wizard.setupProjectFromBuilder
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.WebModuleBuilder
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.Panel
import com.intellij.util.PlatformUtils

class PhpNewProjectWizard : LanguageNewProjectWizard {
  override val name: String = "PHP"
  override val ordinal: Int = 700

  override fun isEnabled(context: WizardContext): Boolean = PlatformUtils.isIdeaUltimate()

  override fun createStep(parent: NewProjectWizardLanguageStep): Step = Step(parent)

  class Step(private val parent: NewProjectWizardLanguageStep) :
    AbstractNewProjectWizardStep(parent),
    PhpNewProjectWizardData {

    // Built from the step's own property graph.
    private var composerPanel: ComposerPanel = ComposerPanel(propertyGraph)

    // Reads and writes go straight to the GraphProperty, so setting this updates the checkbox and
    // the other way round.
    override var useComposer: Boolean by composerPanel.useComposerProperty

    override fun setupProject(project: Project) {
      val builder = object : WebModuleBuilder<Any>() {
        // The Composer project is generated after the base module setup finishes, using the
        // dependency lists as they stand at that moment; nothing is generated when Composer is not
        // chosen or the module is null.
        override fun setupModule(module: Module?) {
          super.setupModule(module)
          if (!useComposer) return
          // Dev dependencies are passed before regular ones, matching the argument order
          // generateComposerProject expects.
          module?.project?.generateComposerProject(
            composerPanel.requireDevDependencies,
            composerPanel.requireDependencies
          )
        }
      }

      builder.name = parent.name
      // Path "/work" and name "demo" give the content entry "/work/demo".
      builder.setContentEntryPath(parent.getPath() + "/" + parent.name)
      setupProjectFromBuilder(project, builder)
    }

    override fun setupUI(builder: Panel) {
      with(builder) {
        row {
          cell(composerPanel.panel)
            .align(Align.FILL)
        }
      }
    }
  }
}
