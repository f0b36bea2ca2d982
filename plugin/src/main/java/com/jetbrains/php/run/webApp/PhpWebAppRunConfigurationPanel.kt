/*
 * Builds the form for a PHP web app run configuration with the Kotlin UI DSL, plus a collapsible
 * group of debug setup instructions. The form is built while the object is constructed, and the
 * builder fills the lateinit fields, so callers reach the controls through them.
 */
package com.jetbrains.php.run.webApp

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.HoverHyperlinkLabel
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.CollapsibleRow
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.ui.PhpServerComboBox
import kotlin.jvm.JvmField
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JTextField

class PhpWebAppRunConfigurationPanel(browserSelector: JComponent) {
  /**
   * Assigned only inside the panel builder below; reading one before that initializer runs throws
   * UninitializedPropertyAccessException.
   */
  lateinit var myServerComboBox: PhpServerComboBox
  lateinit var myIsHTTPSCheckBox: JCheckBox
  lateinit var myStartUrlTextField: JTextField
  lateinit var myResultUrl: HoverHyperlinkLabel
  lateinit var instructionsRow: CollapsibleRow

  @JvmField
  val panel: DialogPanel = panel {
    group(PhpBundle.message("RunConfigurationEditor.configuration")) {
      row(PhpBundle.message("RunConfigurationEditor.server")) {
        myServerComboBox = PhpServerComboBox()
        cell(myServerComboBox)
      }
      row(PhpBundle.message("php.run.label.https")) {
        // The checkbox text is empty because the row label already names the option.
        myIsHTTPSCheckBox = checkBox("").component
      }
      row(PhpBundle.message("PhpWebAppRunConfigurationEditor.startUrl")) {
        myStartUrlTextField = textField().align(Align.FILL).component
      }
      // The empty label keeps the link in the same column as the fields above.
      row("") {
        myResultUrl = cell(HoverHyperlinkLabel(""))
          .align(Align.FILL)
          .component
      }
      row(PhpBundle.message("PhpWebAppRunConfigurationEditor.browser")) {
        cell(browserSelector)
      }
    }
    instructionsRow = collapsibleGroup(PhpBundle.message("PhpDebugConfigurable.web.page.pre.config.title")) {
      row {
        // Passes this panel so the instructions can read the combo box's selected server when
        // needed, not at build time.
        WebPageDebugInstructionsRow(this@PhpWebAppRunConfigurationPanel).invoke(this)
      }
    }
  }
}
