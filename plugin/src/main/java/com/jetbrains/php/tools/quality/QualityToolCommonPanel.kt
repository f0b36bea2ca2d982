/*
 * Builds one dialog panel with a collapsible group for each configurable, in list order, followed
 * by a fixed group holding the external formatter panel. Each configurable's row is kept in an
 * insertion-ordered map, so showConfigurable can expand the row whose display name matches,
 * collapse the others and refresh every warning label.
 */
package com.jetbrains.php.tools.quality

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.CollapsibleRow
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.php.PhpBundle
import javax.swing.JPanel

class QualityToolCommonPanel(configurables: List<Configurable>, externalFormatterPanel: JPanel) {

  @JvmField
  val panel: DialogPanel

  @Suppress("HardCodedStringLiteral")
  fun showConfigurable(name: String) {
    // The cast requires every configurable to be a QualityToolProjectConfigurableForm. Any other
    // type throws ClassCastException. If no name matches, all rows collapse.
    configurablesRows.forEach { (configurable, configurableRow) ->
      val isSelected = configurable.displayName == name
      configurableRow.expanded = isSelected
      (configurable as QualityToolProjectConfigurableForm).updateWarningLabel()
    }
  }

  /**
   * This property must stay above the init block, because initialisers run in declaration order
   * and init fills this map.
   */
  private val configurablesRows: MutableMap<Configurable, CollapsibleRow> = LinkedHashMap<Configurable, CollapsibleRow>()

  init {
    panel = panel {
      configurables.forEach { configurable ->
        lateinit var row: CollapsibleRow
        // The leading "&" marks the group title's mnemonic.
        collapsibleGroup("&" + configurable.displayName) {
          row {
            // If createComponent returns null, the group contains an empty row.
            configurable.createComponent()?.let { cell(it).align(AlignX.FILL) }
          }
        }.also { row = it }
        configurablesRows.put(configurable, row)
      }
      group(PhpBundle.message("php.external.formatter.title")) {
        row {
          cell(externalFormatterPanel).align(AlignX.FILL)
        }
      }
    }
  }
}
