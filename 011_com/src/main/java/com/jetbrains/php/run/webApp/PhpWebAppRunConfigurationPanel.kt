/*
 * Builds the editor form for a PHP web application run configuration with the Kotlin UI DSL. It
 * has a configuration group (server, HTTPS, start URL, result URL and the caller's browser
 * selector), then a collapsible group of web page debug instructions. The builder runs while panel
 * is initialized, and that run is what assigns the lateinit fields.
 */
package com.jetbrains.php.run.webApp

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.HoverHyperlinkLabel
import com.intellij.ui.dsl.builder.CollapsibleRow
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.debug.PhpDebugConfigInstructionsPanel
import com.jetbrains.php.ui.PhpServerComboBox
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JTextField
import kotlin.jvm.JvmField

class PhpWebAppRunConfigurationPanel(
  browserSelector: JComponent,
  private val parentDisposable: Disposable,
) {
  /**
   * These are set inside the panel builder, so reading one before its row has been built throws.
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
        myServerComboBox = cell(PhpServerComboBox()).component
      }
      row(PhpBundle.message("php.run.label.https")) {
        myIsHTTPSCheckBox = checkBox("").component
      }
      row(PhpBundle.message("PhpWebAppRunConfigurationEditor.startUrl")) {
        myStartUrlTextField = textField().component
      }
      row("") {
        myResultUrl = cell(HoverHyperlinkLabel("")).component
      }
      row(PhpBundle.message("PhpWebAppRunConfigurationEditor.browser")) {
        cell(browserSelector)
      }
    }

    instructionsRow = collapsibleGroup(PhpBundle.message("PhpDebugConfigurable.web.page.pre.config.title")) {
      row {
        // The server is passed as a lambda, so the instructions see the current selection rather
        // than the one at build time.
        cell(PhpDebugConfigInstructionsPanel.createWebPageDebugInstructions({ myServerComboBox.selectedServer }, parentDisposable))
      }
    }
  }
}
