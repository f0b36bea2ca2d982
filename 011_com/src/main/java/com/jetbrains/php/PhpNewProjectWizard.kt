/*
 * Registers PHP as a language in the new-project wizard and supplies the step that builds the
 * project. The step embeds a ComposerPanel in its UI. On setup it creates a web module from the
 * chosen name and location. If Composer was selected, it then generates composer.json from the
 * panel's dependency lists, once the base module setup has finished.
 */
package com.jetbrains.php

import com.intellij.icons.AllIcons
import com.intellij.ide.util.projectWizard.WizardContext
import com.intellij.ide.wizard.AbstractNewProjectWizardStep
import com.intellij.ide.wizard.NewProjectWizardBaseData.Companion.baseData
import com.intellij.ide.wizard.NewProjectWizardStep
import com.intellij.ide.wizard.UIWizardUtil
import com.intellij.ide.wizard.language.LanguageGeneratorNewProjectWizard
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.WebModuleBuilder
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.Panel
import com.intellij.util.PlatformUtils
import javax.swing.Icon

class PhpNewProjectWizard : LanguageGeneratorNewProjectWizard {
  override val name: String = "PHP"
  override val icon: Icon = AllIcons.Language.Php
  override val ordinal: Int = 700

  /**
   * PHP is offered in this wizard only when the running IDE is IntelliJ IDEA Ultimate.
   */
  override fun isEnabled(context: WizardContext): Boolean {
    return PlatformUtils.isIdeaUltimate()
  }

  override fun createStep(parent: NewProjectWizardStep): Step = Step(parent)

  class Step(parent: NewProjectWizardStep) : AbstractNewProjectWizardStep(parent), PhpNewProjectWizardData {
    // The panel holds the Composer UI state, and useComposer delegates to its property, so
    // setupProject reads whatever the user picked in the panel.
    private var composerPanel = ComposerPanel(propertyGraph)

    override var useComposer by composerPanel.useComposerProperty

    override fun setupProject(project: Project) {
      // An anonymous WebModuleBuilder gets the name and content path from the base step, then
      // UIWizardUtil uses it to create the module in the project.
      object : WebModuleBuilder<Any>() {
        override fun setupModule(module: Module?) {
          super.setupModule(module)

          // composer.json is generated inside setupModule, after the base module setup, and only
          // when Composer is chosen and the module has a project.
          if (this@Step.useComposer) {
            module?.project?.generateComposerProject(
              composerPanel.requireDevDependencies,
              composerPanel.requireDependencies,
            )
          }
        }
      }.apply {
        // baseData!! requires the base wizard step to be in this step's parent chain; without it,
        // setup throws.
        name = baseData!!.name
        contentEntryPath = baseData!!.contentEntryPath
      }.also {
        UIWizardUtil.setupProjectFromBuilder(this, project, it)
      }
    }

    override fun setupUI(builder: Panel) {
      builder.row {
        cell(composerPanel.panel)
          .align(Align.FILL)
      }
    }
  }
}
