/*
 * Places the Symfony generator's own settings UI inside the new-project wizard and hands project
 * creation to a WebTemplateProjectWizardStep built from the same template. The generator peer is
 * created lazily and shared by UI building, live validation and apply-time validation. Only
 * components passed through addSettingsComponent reach the panel, and the other SettingsStep
 * callbacks discard what they receive.
 */
package com.intellij.symfony.new_.php.project.wizard

import com.intellij.ide.util.projectWizard.SettingsStep
import com.intellij.ide.util.projectWizard.WebTemplateProjectWizardStep
import com.intellij.ide.util.projectWizard.WizardContext
import com.intellij.ide.wizard.AbstractNewProjectWizardStep
import com.intellij.ide.wizard.NewProjectWizardBaseStep
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NotNullLazyValue
import com.intellij.platform.ProjectGeneratorPeer
import com.intellij.ui.JBColor
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Panel
import javax.swing.JComponent
import javax.swing.JLabel

internal class SymfonyNewProjectWizardStep(
  private val parent: NewProjectWizardBaseStep,
  template: SymfonyProjectGenerator,
) : AbstractNewProjectWizardStep(parent) {
  private val peer: NotNullLazyValue<ProjectGeneratorPeer<SymfonyProjectGeneratorSettings>> = template.createLazyPeer()

  private val webTemplateStep: WebTemplateProjectWizardStep<SymfonyProjectGeneratorSettings> = WebTemplateProjectWizardStep(
    parent = parent,
    projectTemplate = template,
  )

  override fun setupUI(builder: Panel) {
    // The adapter gives the peer the parent's wizard context and adds each settings component as
    // its own row.
    peer.value.buildUI(object : SettingsStep {
      override fun getContext(): WizardContext { return parent.context }
      override fun addSettingsComponent(component: JComponent) { with(builder) { row { cell(component) } } }
      override fun addSettingsField(label: String, field: JComponent) { }
      override fun addExpertPanel(panel: JComponent) { }
      override fun addExpertField(label: String, field: JComponent) { }
    })

    val errorLabel = JLabel("")
    errorLabel.foreground = JBColor.RED
    with(builder) {
      row {
        cell(errorLabel)
          .align(AlignX.FILL)
          .validationRequestor { _ ->
            peer.value.addSettingsListener {
              val validationInfo = peer.value.validate()
              errorLabel.text = validationInfo?.message ?: ""
            }
          }
          .validationOnApply { _, _ ->
            peer.value.validate()
          }
      }
    }
  }

  /**
   * Creation is delegated entirely to the web template step built in the constructor.
   */
  override fun setupProject(project: Project) {
    webTemplateStep.setupProject(project)
  }
}
