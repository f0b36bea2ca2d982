/*
 * Adds the web page debug instructions to a row, with a lambda that reads the panel's selected
 * server anew on each call.
 */
package com.jetbrains.php.run.webApp

import com.intellij.ui.dsl.builder.Row
import com.jetbrains.php.debug.PhpDebugConfigInstructionsPanel

internal class WebPageDebugInstructionsRow(private val panel: PhpWebAppRunConfigurationPanel) : (Row) -> Unit {
  override fun invoke(row: Row) {
    row.cell(PhpDebugConfigInstructionsPanel.createWebPageDebugInstructions { panel.myServerComboBox.selectedServer })
  }
}
