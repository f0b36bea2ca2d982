/*
 * Builds a settings panel where the user picks one external PHP formatter (none, PHP_CBF,
 * PHP_CS_FIXER or LARAVEL_PINT) with radio buttons, and checks the chosen tool's project
 * configuration, showing the outcome in a label. Selecting a button resets that label and queues
 * validateConfiguration, which finds the selected tool's configuration, builds the matching
 * configurable form and validates its paths. reset copies the stored formatter into the buttons,
 * isModified compares the stored formatter with the selected one, and apply writes the selection
 * back. The lateinit buttons and myErrorLabel are assigned while the panel properties are built,
 * so those initializers must run before any method reads them.
 */
package com.jetbrains.php.tools.quality

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.HorizontalAlign
import com.intellij.ui.layout.ComponentPredicate
import com.intellij.ui.layout.not
import com.intellij.ui.layout.selected
import com.jetbrains.php.PhpBundle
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

class PhpExternalFormatterPanel(val project: Project) : JPanel() {
  private lateinit var myPhpCSBfButton: JBRadioButton
  private lateinit var myPhpCSFixerButton: JBRadioButton
  private lateinit var myLaravelPintButton: JBRadioButton
  private lateinit var myNoFormatterButton: JBRadioButton

  lateinit var myErrorLabel: JLabel

  /**
   * Declared before mainPanel because mainPanel embeds it and the listeners added by configure
   * change its visibility; building it assigns myErrorLabel.
   */
  private val validationPanel: DialogPanel = panel {
    row {
      label(PhpBundle.message("quality.configurable.validation.running")).component.apply { myErrorLabel = this }
    }
  }

  /**
   * The buttonsGroup makes the four radio buttons mutually exclusive. Only the NO button is
   * configured with false, so choosing it hides the validation panel.
   */
  var mainPanel: DialogPanel = panel {
    buttonsGroup {
      row {
        myNoFormatterButton = radioButton(QualityToolsExternalFormatterConfiguration.ExternalFormatter.NO.toString(),
                                          QualityToolsExternalFormatterConfiguration.ExternalFormatter.NO).component
        configure(myNoFormatterButton, false)
      }
      row {
        myPhpCSBfButton = radioButton(QualityToolsExternalFormatterConfiguration.ExternalFormatter.PHP_CBF.toString(),
                                      QualityToolsExternalFormatterConfiguration.ExternalFormatter.PHP_CBF).component
        configure(myPhpCSBfButton, true)
      }
      row {
        myPhpCSFixerButton = radioButton(QualityToolsExternalFormatterConfiguration.ExternalFormatter.PHP_CS_FIXER.toString(),
                                         QualityToolsExternalFormatterConfiguration.ExternalFormatter.PHP_CS_FIXER).component
        configure(myPhpCSFixerButton, true)
      }
      row {
        myLaravelPintButton = radioButton(QualityToolsExternalFormatterConfiguration.ExternalFormatter.LARAVEL_PINT.toString(),
                                          QualityToolsExternalFormatterConfiguration.ExternalFormatter.LARAVEL_PINT).component
        configure(myLaravelPintButton, true)
      }
    }

    // visibleIf also hides this row whenever the NO button is selected, alongside the direct
    // isVisible changes made in configure.
    row {
      cell(validationPanel)
        .horizontalAlign(HorizontalAlign.LEFT)
    }.visibleIf(myNoFormatterButton.selected.not())
  }

  /**
   * Each read builds a new titled group that wraps the same mainPanel instance.
   */
  val panel: DialogPanel
    get() = panel {
      group(PhpBundle.message("php.external.formatter.title")) {
        row {
          cell(mainPanel)
        }
      }
    }

  /**
   * Exposes the selection predicate of the radio button held by a Cell.
   */
  val Cell<JBRadioButton>.selected: ComponentPredicate
    get() = component.selected

  /**
   * The listener acts only when the button becomes selected. invokeLater runs validation after the
   * current UI event finishes, so the cleared, hidden label is in place first.
   */
  private fun configure(button: JBRadioButton, visible: Boolean) {
    button.addActionListener {
      if (button.isSelected) {
        validationPanel.isVisible = visible
        myErrorLabel.text = ""
        myErrorLabel.isVisible = false
        ApplicationManager.getApplication().invokeLater { validateConfiguration(project) }
      }
    }
  }

  /**
   * Returns null when no tool button is selected, or when the lookup throws
   * QualityToolValidationException, which is logged as a warning.
   */
  private fun getConfiguration(project: Project): QualityToolConfiguration? {
    try {
      when {
        myPhpCSBfButton.isSelected -> {
          val configurationManager = PhpCSProjectConfiguration.getInstance(project)
          return configurationManager.findSelectedConfiguration(project)
        }
        myPhpCSFixerButton.isSelected -> {
          val configurationManager = PhpCSFixerProjectConfiguration.getInstance(project)
          return configurationManager.findSelectedConfiguration(project)
        }
        myLaravelPintButton.isSelected -> {
          val configurationManager = LaravelPintProjectConfiguration.getInstance(project)
          return configurationManager.findSelectedConfiguration(project)
        }
      }
    }
    catch (e: QualityToolValidationException) {
      LOG.warn(e.message)
    }
    return null
  }

  /**
   * The else branch covers both the NO button and the case where no button is selected.
   */
  private fun getFormatter() = when {
    myPhpCSBfButton.isSelected -> QualityToolsExternalFormatterConfiguration.ExternalFormatter.PHP_CBF
    myPhpCSFixerButton.isSelected -> QualityToolsExternalFormatterConfiguration.ExternalFormatter.PHP_CS_FIXER
    myLaravelPintButton.isSelected -> QualityToolsExternalFormatterConfiguration.ExternalFormatter.LARAVEL_PINT
    else -> QualityToolsExternalFormatterConfiguration.ExternalFormatter.NO
  }

  /**
   * The casts rely on the configuration coming from getConfiguration, which reads the same
   * selected button, so its type matches the form being built.
   */
  private fun getConfigurableForm(configuration: QualityToolConfiguration?): QualityToolConfigurableForm<out QualityToolConfiguration>? =
    when {
      myPhpCSBfButton.isSelected -> PhpCSConfigurableForm(project, configuration as PhpCSConfiguration)
      myPhpCSFixerButton.isSelected -> PhpCSFixerConfigurableForm(project, configuration as PhpCSFixerConfiguration)
      myLaravelPintButton.isSelected -> LaravelPintConfigurableForm(project, configuration as LaravelPintConfiguration)
      else -> null
    }

  /**
   * The else branch selects NO for any other stored value. Setting isSelected from code does not
   * fire action listeners, so reset does not start validation by itself.
   */
  fun reset(project: Project) {
    val configuration = QualityToolsExternalFormatterConfiguration.getInstance(project)
    when (configuration.externalFormatter) {
      QualityToolsExternalFormatterConfiguration.ExternalFormatter.PHP_CS_FIXER -> myPhpCSFixerButton.isSelected = true
      QualityToolsExternalFormatterConfiguration.ExternalFormatter.PHP_CBF -> myPhpCSBfButton.isSelected = true
      QualityToolsExternalFormatterConfiguration.ExternalFormatter.LARAVEL_PINT -> myLaravelPintButton.isSelected = true
      else -> myNoFormatterButton.isSelected = true
    }
  }

  /**
   * If either lookup returns null, the label keeps the empty, hidden state that configure gave it.
   */
  private fun validateConfiguration(project: Project) {
    val configuration = getConfiguration(project) ?: return
    val configurableForm = getConfigurableForm(configuration) ?: return

    // The result pairs a validity flag (first) with a message (second).
    val mainValidate = configurableForm.validateConfiguration(configuration.toolPath)
    QualityToolConfigurableForm.updateValidationLabel(mainValidate, myErrorLabel, mainPanel)
    // For PHP_CBF, the code beautifier path is checked too. Example: main is valid but phpcbf
    // gives (false, "not found"), so the phpcbf message replaces the main one. Otherwise the main
    // result is shown again.
    if (configuration is PhpCSConfiguration) {
      val phpcbf = configurableForm.validateConfiguration(configuration.phpCodeBeautifierPath)
      QualityToolConfigurableForm.updateValidationLabel(
        if (!phpcbf.first && !StringUtil.isEmpty(phpcbf.second)) phpcbf else mainValidate, myErrorLabel, mainPanel)
    }
  }

  /**
   * Only the formatter choice is compared; changes inside the tool configurations are not counted.
   */
  fun isModified(project: Project): Boolean {
    return QualityToolsExternalFormatterConfiguration.getInstance(project).externalFormatter != getFormatter()
  }

  /**
   * Stores the selected formatter, or NO when none is selected.
   */
  fun apply(project: Project) {
    QualityToolsExternalFormatterConfiguration.getInstance(project).externalFormatter = getFormatter()
  }
}
