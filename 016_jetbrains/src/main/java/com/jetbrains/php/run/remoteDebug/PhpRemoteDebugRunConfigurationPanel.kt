/*
 * Builds the remote debug run configuration form with the Kotlin UI DSL. It has a configuration
 * group with a connection filter checkbox and help link, server and session ID rows, and a
 * collapsible zero-configuration instructions group. The lateinit fields are assigned inside the
 * builder lambdas while the panel property initializer runs, so they are all set once the class is
 * constructed, and callers read and write the form through them.
 */
package com.jetbrains.php.run.remoteDebug

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.ContextHelpLabel
import com.intellij.ui.dsl.builder.CollapsibleRow
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.debug.PhpDebugConfigInstructionsPanel
import com.jetbrains.php.ui.PhpServerComboBox
import javax.swing.JCheckBox
import javax.swing.JTextField

class PhpRemoteDebugRunConfigurationPanel {

  /**
   * These four fields are assigned only by the panel builder below, so reading any of them before
   * the panel initializer has finished throws UninitializedPropertyAccessException.
   */
  lateinit var myFilterConnectionCheckBox: JCheckBox
  lateinit var myServerComboBox: PhpServerComboBox
  lateinit var mySessionIdTextField: JTextField
  lateinit var instructionsRow: CollapsibleRow

  @JvmField
  val panel: DialogPanel = panel {
    group(PhpBundle.message("RunConfigurationEditor.configuration")) {
      row {
        myFilterConnectionCheckBox = checkBox(PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.auto.config")).component
        cell(
          ContextHelpLabel.createWithLink(
            PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.filter.connections.help.title"),
            PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.filter.connections.help"),
            PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.filter.connections.help.link"),
            OPEN_ZERO_CONFIGURATION_TUTORIAL
          )
        )
      }
      rowsRange {
        row(PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.server.label")) {
          myServerComboBox = cell(PhpServerComboBox()).component
        }
        row(PhpBundle.message("PhpRemoteDebugRunConfigurationEditor.session.id.label")) {
          mySessionIdTextField = textField().component
        }
      }
    }
    // The collapsible group's row is stored in instructionsRow, which exposes its expanded or
    // collapsed state outside the builder.
    instructionsRow = collapsibleGroup(PhpBundle.message("PhpDebugConfigurable.zero.configuration")) {
      row {
        // The instructions read the currently selected server each time they are shown
        cell(PhpDebugConfigInstructionsPanel.createRemoteDebugInstructions {
          // myServerComboBox is assigned in the rows above, before this lambda is created, so it
          // is initialized whenever the lambda runs.
          val server = myServerComboBox.selectedServer
          server
        })
      }
    }
  }
}
