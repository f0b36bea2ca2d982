/*
 * Provides a settings panel where the user picks one external PHP formatter (PHP_CBF,
 * PHP_CS_FIXER, LARAVEL_PINT or none) for a project, checks that the chosen tool's configuration
 * is usable, and stores the choice. The radio buttons drive two sub-panels: an error label filled
 * by validation and an info hint with a link that enables the built-in formatter. reset copies the
 * stored ExternalFormatter into the buttons, isModified compares them with it, and apply writes
 * the selection back. Validation finds a tool configuration either from the stored setting or from
 * the selected button, builds the matching configurable form and shows its result in the error
 * label. The companion offers the same lookup without UI and returns a configuration only when its
 * tool path validates.
 */
package com.jetbrains.php.tools.quality

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.layout.ComponentPredicate
import com.intellij.ui.layout.selected
import com.intellij.util.ui.UIUtil
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.tools.quality.QualityToolsExternalFormatterConfiguration.ExternalFormatter
import com.jetbrains.php.tools.quality.laravelPint.LaravelPintConfigurableForm
import com.jetbrains.php.tools.quality.laravelPint.LaravelPintConfiguration
import com.jetbrains.php.tools.quality.laravelPint.LaravelPintProjectConfiguration
import com.jetbrains.php.tools.quality.phpCSFixer.PhpCSFixerConfigurableForm
import com.jetbrains.php.tools.quality.phpCSFixer.PhpCSFixerConfiguration
import com.jetbrains.php.tools.quality.phpCSFixer.PhpCSFixerProjectConfiguration
import com.jetbrains.php.tools.quality.phpcs.PhpCSConfigurableForm
import com.jetbrains.php.tools.quality.phpcs.PhpCSConfiguration
import com.jetbrains.php.tools.quality.phpcs.PhpCSProjectConfiguration

import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.event.AncestorEvent
import javax.swing.event.AncestorListener

private val LOG: Logger = Logger.getInstance(PhpExternalFormatterPanel::class.java)

class PhpExternalFormatterPanel(val project: Project) : JPanel() {
  private lateinit var myPhpCSBfButton: JBRadioButton
  private lateinit var myPhpCSFixerButton: JBRadioButton
  private lateinit var myLaravelPintButton: JBRadioButton
  private lateinit var myNoFormatterButton: JBRadioButton
  // This must be initialized before mainPanel, which embeds it. Its builder also assigns the
  // lateinit myErrorLabel, so that label can be declared further down.
  private var validationPanel: DialogPanel = panel {
    row {
      myErrorLabel = label("").visible(false).component
    }
  }
  private var infoPanel: DialogPanel = panel {
    row {
      myInfoLabel = label("").visible(false).component
      // Clicking the link turns on the advanced setting "php.use.internal.formatter" and hides the
      // hint, so the hint is not offered again while that setting stays on.
      link = link(PhpBundle.message("link.label.builtin.formatter")) {
        AdvancedSettings.setBoolean("php.use.internal.formatter", true)
        myInfoLabel.isVisible = false
        link.visible(false)
      }
      // The label was just created hidden, so the link also starts hidden until a formatter button
      // is selected.
      link.visible(myInfoLabel.isVisible)
    }
  }
  lateinit var myErrorLabel: JLabel
  lateinit var myInfoLabel: JLabel
  lateinit var link: Cell<ActionLink>
  // buttonsGroup makes the four radio buttons mutually exclusive. The no-formatter button is
  // configured with visible false, so selecting it hides both the validation and info panels.
  var mainPanel: DialogPanel = panel {
    buttonsGroup {
      row {
        myPhpCSBfButton = radioButton(PhpBundle.message("external.formatter.phpcbf")).component
        configure(myPhpCSBfButton, true)
      }
      row {
        myPhpCSFixerButton = radioButton(PhpBundle.message("external.formatter.phpcsfixer")).component
        configure(myPhpCSFixerButton, true)
      }
      row {
        myLaravelPintButton = radioButton(PhpBundle.message("quality.tool.laravel.pint")).component
        configure(myLaravelPintButton, true)
      }
      row {
        myNoFormatterButton = radioButton(PhpBundle.message("no.external.formatter")).component
        configure(myNoFormatterButton, false)
      }
    }
    row {
      cell(validationPanel)
    }
    row {
      cell(infoPanel)
    }
  }

  init {
    mainPanel.addAncestorListener(object : AncestorListener {
      // Fires when the panel is added to a shown hierarchy. Passing true validates against the
      // stored formatter setting rather than the buttons, which may not have been reset yet.
      override fun ancestorAdded(event: AncestorEvent?) {
        validateConfiguration(true, project)
      }

      override fun ancestorRemoved(event: AncestorEvent?) {
      }

      override fun ancestorMoved(event: AncestorEvent?) {
      }
    })
  }

  fun getPanel(): DialogPanel {
    return panel {
      group(PhpBundle.message("php.external.formatter.title")) {
        row {
          cell(mainPanel).align(AlignX.FILL)
        }
      }
    }
  }

  // Exposes a radio button cell's selection as a ComponentPredicate that Kotlin UI DSL conditions
  // can use.
  val Cell<JBRadioButton>.selected: ComponentPredicate
    get() = component.selected

  private fun configure(button: JBRadioButton, visible: Boolean) {
    // On selection, this shows or hides the validation area and clears any old error. Validation
    // is deferred with invokeLater so that it runs after the selection event has been handled.
    button.addActionListener {
      if (button.isSelected) {
        validationPanel.isVisible = visible
        myErrorLabel.text = ""
        myErrorLabel.isVisible = false
        ApplicationManager.getApplication().invokeLater {
          validateConfiguration(false, project)
        }
      }
    }
    button.addActionListener {
      // The hint is shown only while the internal formatter setting is off. For the no-formatter
      // button the text is still set, but infoPanel is hidden.
      if (button.isSelected && !AdvancedSettings.getBoolean("php.use.internal.formatter")) {
        infoPanel.isVisible = visible
        myInfoLabel.text = PhpBundle.message("external.formatter.after")
        myInfoLabel.icon = UIUtil.getBalloonInformationIcon()
        link.visible(true)
        myInfoLabel.isVisible = true
      }
    }
  }

  // With onInit the stored setting decides, through the companion lookup. Otherwise the selected
  // button decides, and the no-formatter button yields null. A QualityToolValidationException is
  // logged and also yields null.
  private fun getConfiguration(onInit: Boolean, project: Project): QualityToolConfiguration? {
    try {
      if (onInit) {
        return getConfiguration(project)
      }
      else if (myPhpCSBfButton.isSelected) {
        return PhpCSProjectConfiguration.getInstance(project).findSelectedConfiguration(project)
      }
      else if (myPhpCSFixerButton.isSelected) {
        return PhpCSFixerProjectConfiguration.getInstance(project).findSelectedConfiguration(project)
      }
      else if (myLaravelPintButton.isSelected) {
        return LaravelPintProjectConfiguration.getInstance(project).findSelectedConfiguration(project)
      }
    }
    catch (e: QualityToolValidationException) {
      LOG.warn(e.message)
    }
    return null
  }

  // An empty title means no formatter is chosen, which makes validateConfiguration return without
  // showing anything.
  private fun getSelectedFormatterTitle(onInit: Boolean): String {
    if (onInit) {
      return when (QualityToolsExternalFormatterConfiguration.getInstance(project).externalFormatter) {
        ExternalFormatter.PHP_CBF -> PhpBundle.message("external.formatter.phpcbf")
        ExternalFormatter.PHP_CS_FIXER -> PhpBundle.message("external.formatter.phpcsfixer")
        ExternalFormatter.LARAVEL_PINT -> PhpBundle.message("quality.tool.laravel.pint")
        else -> ""
      }
    }
    return if (myPhpCSBfButton.isSelected) PhpBundle.message("external.formatter.phpcbf")
    else if (myPhpCSFixerButton.isSelected) PhpBundle.message("external.formatter.phpcsfixer")
    else if (myLaravelPintButton.isSelected) PhpBundle.message("quality.tool.laravel.pint")
    else ""
  }

  // Maps the selected button to the enum, with NO as the fallback when none of the three tool
  // buttons is selected.
  private fun getFormatter(): ExternalFormatter {
    return if (myPhpCSBfButton.isSelected) ExternalFormatter.PHP_CBF
    else if (myPhpCSFixerButton.isSelected) ExternalFormatter.PHP_CS_FIXER
    else if (myLaravelPintButton.isSelected) ExternalFormatter.LARAVEL_PINT
    else ExternalFormatter.NO
  }

  fun reset(project: Project) {
    // Any value other than the three tools, including NO, selects the no-formatter button. Setting
    // isSelected in code does not fire the action listeners added in configure, so panel
    // visibility is not updated here.
    when (QualityToolsExternalFormatterConfiguration.getInstance(project).externalFormatter) {
      ExternalFormatter.PHP_CS_FIXER -> myPhpCSFixerButton.isSelected = true
      ExternalFormatter.PHP_CBF -> myPhpCSBfButton.isSelected = true
      ExternalFormatter.LARAVEL_PINT -> myLaravelPintButton.isSelected = true
      else -> myNoFormatterButton.isSelected = true
    }
  }

  fun validateConfiguration(onInit: Boolean, project: Project) {
    // When no configuration is found but a tool is chosen, the empty-path message naming that tool
    // is shown instead. For example, with PHP_CBF selected and no PhpCS configuration, the label
    // shows the message built with the phpcbf title.
    val config = getConfiguration(onInit, project) ?: run {
      val fullTitle = getSelectedFormatterTitle(onInit)
      if (fullTitle.isEmpty()) return
      val message = PhpBundle.message("quality.tool.empty.path.phpcs", fullTitle)
      QualityToolConfigurableForm.updateValidationLabel(Pair.create(false, message), myErrorLabel, mainPanel)
      return
    }
    // An unrecognized configuration type has no form, so no validation is shown.
    val configurableForm = getConfigurableForm(project, config) ?: return
    val mainValidate = configurableForm.validateConfiguration(config.toolPath, mainPanel)
    QualityToolConfigurableForm.updateValidationLabel(mainValidate, myErrorLabel, mainPanel)

    // PhpCS configurations also carry a beautifier path. If that check fails with a non-empty
    // message, its result replaces the main one; otherwise the main result is shown again.
    if (config is PhpCSConfiguration) {
      val phpcbfValidate = configurableForm.validateConfiguration(config.phpCodeBeautifierPath, mainPanel)
      QualityToolConfigurableForm.updateValidationLabel(if (!phpcbfValidate.first && !StringUtil.isEmpty(phpcbfValidate.second)) phpcbfValidate else mainValidate,
                                                        myErrorLabel, mainPanel)
    }
  }

  // The change is detected only by comparing the selected enum with the stored one.
  fun isModified(project: Project): Boolean {
    return QualityToolsExternalFormatterConfiguration.getInstance(project).externalFormatter != getFormatter()
  }

  fun apply(project: Project) {
    QualityToolsExternalFormatterConfiguration.getInstance(project).externalFormatter = getFormatter()
  }

  companion object {
    /**
     * Picks the form class by configuration subtype. A null or other configuration gives null.
     */
    fun getConfigurableForm(project: Project,
                            configuration: QualityToolConfiguration?): QualityToolConfigurableForm<out QualityToolConfiguration>? {
      return when (configuration) {
        is PhpCSConfiguration -> PhpCSConfigurableForm(project, configuration)
        is PhpCSFixerConfiguration -> PhpCSFixerConfigurableForm(project, configuration)
        is LaravelPintConfiguration -> LaravelPintConfigurableForm(project, configuration)
        else -> null
      }
    }

    /**
     * Resolves the stored formatter to its tool's selected configuration, or null for NO. A
     * QualityToolValidationException thrown here is not caught, so callers handle it.
     */
    fun getConfiguration(project: Project): QualityToolConfiguration? {
      return when (QualityToolsExternalFormatterConfiguration.getInstance(project).externalFormatter) {
        ExternalFormatter.PHP_CBF -> PhpCSProjectConfiguration.getInstance(project).findSelectedConfiguration(project)
        ExternalFormatter.PHP_CS_FIXER -> PhpCSFixerProjectConfiguration.getInstance(project).findSelectedConfiguration(project)
        ExternalFormatter.LARAVEL_PINT -> LaravelPintProjectConfiguration.getInstance(project).findSelectedConfiguration(project)
        else -> null
      }
    }

    /**
     * Returns the configuration only when its main tool path passes validation. A missing
     * configuration, a missing form, a failed check or a QualityToolValidationException each give
     * null, and the beautifier path is not checked.
     */
    fun validateConfiguration(project: Project): QualityToolConfiguration? {
      try {
        val config = getConfiguration(project) ?: return null
        val configurableForm = getConfigurableForm(project, config) ?: return null
        return if (configurableForm.validateConfiguration(config.toolPath).first) {
          config
        }
        else null
      }
      catch (e: QualityToolValidationException) {
        LOG.warn(e.message)
        return null
      }
    }
  }
}
