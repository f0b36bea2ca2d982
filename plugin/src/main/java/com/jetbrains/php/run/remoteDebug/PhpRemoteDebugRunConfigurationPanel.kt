/*
 * Builds the editor form for a PHP remote debug run configuration with the Kotlin UI DSL. It has a
 * checkbox with a help link, server and session ID fields that are enabled only while that
 * checkbox is selected, and a collapsible group of zero configuration instructions. Running the
 * builder while panel is initialized assigns the lateinit fields.
 */
package com.jetbrains.php.run.remoteDebug

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.ContextHelpLabel
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.CollapsibleRow
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.layout.selected
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.debug.PhpDebugConfigInstructionsPanel
import com.jetbrains.php.ui.PhpServerComboBox
import javax.swing.JCheckBox
import javax.swing.JTextField
import kotlin.jvm.JvmField

class PhpRemoteDebugRunConfigurationPanel(
  private val parentDisposable: Disposable,
) {
  lateinit var myFilterConnectionCheckBox: JCheckBox
  lateinit var myServerComboBox: PhpServerComboBox
  lateinit var mySessionIdTextField: JTextField
  lateinit var instructionsRow: CollapsibleRow

  @JvmField
  val panel: DialogPanel = panel {
    group(PhpBundle.message("RunConfigurationEditor.configuration")) {
      row {
        myFilterConnectionCheckBox = checkBox(PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.auto.config")).component
        // The help label's link runs OPEN_ZERO_CONFIGURATION_TUTORIAL when clicked.
        cell(
          ContextHelpLabel.createWithLink(
            PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.filter.connections.help.title"),
            PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.filter.connections.help"),
            PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.filter.connections.help.link"),
            OPEN_ZERO_CONFIGURATION_TUTORIAL
          )
        )
      }
      // This range must come after the checkbox row. enabledIf reads myFilterConnectionCheckBox,
      // which throws if it is not yet assigned, and it keeps both rows' enabled state following
      // the checkbox.
      rowsRange {
        row(PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.server.label")) {
          myServerComboBox = cell(PhpServerComboBox()).align(AlignX.FILL).component
        }
        row(PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.session.id.label")) {
          mySessionIdTextField = textField().align(AlignX.FILL).component
        }
      }.enabledIf(myFilterConnectionCheckBox.selected)
    }

    instructionsRow = collapsibleGroup(PhpBundle.message("PhpDebugConfigurable.zero.configuration")) {
      row {
        // Reads the selected server through a lambda, so later changes to the selection are seen.
        cell(PhpDebugConfigInstructionsPanel.createRemoteDebugInstructions({ myServerComboBox.selectedServer }, parentDisposable))
      }
    }
  }
}
