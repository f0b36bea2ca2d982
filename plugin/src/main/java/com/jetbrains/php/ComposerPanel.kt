/*
 * Builds the Composer part of the wizard form: a checkbox bound to a stored boolean property, and
 * a collapsed group holding two dependency tables. Each table change copies that table's full row
 * list into requireDependencies or requireDevDependencies. The group's visibility follows the
 * checkbox. It is set once when the form is built and then kept in step by a listener on the same
 * property.
 */
package com.jetbrains.php

import com.intellij.execution.util.setEmptyState
import com.intellij.execution.util.setVisibleRowCount
import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.openapi.observable.properties.PropertyGraph
import com.intellij.openapi.observable.util.bindBooleanStorage
import com.intellij.openapi.observable.util.whenTableChanged
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel

internal class ComposerPanel(propertyGraph: PropertyGraph) {

  /**
   * Replaced as a whole by the table callback with the table's current rows, so it mirrors the
   * table rather than building up entries; it stays empty until a table changes.
   */
  var requireDependencies: List<ComposerDependency> = emptyList()
  var requireDevDependencies: List<ComposerDependency> = emptyList()

  /**
   * Starts as false; bindBooleanStorage keeps the value under the given key, so the last choice is
   * restored the next time the wizard runs.
   */
  val useComposerProperty: GraphProperty<Boolean> =
    propertyGraph.property(false).bindBooleanStorage("PhpNewProjectWizard.phpUseComposer")

  /**
   * Built while the object is constructed, so it must stay declared after useComposerProperty,
   * which createComposerPanel reads during the build.
   */
  val panel: DialogPanel = panel {
    createComposerPanel(this)
  }

  private fun createComposerPanel(panel: Panel) {
    panel.row {
      checkBox(PhpBundle.message("checkbox.use.composer"))
        .bindSelected(useComposerProperty)
    }.bottomGap(BottomGap.SMALL)

    val additionalDependencies = panel.collapsibleGroup(PhpBundle.message("border.title.additional.dependencies"), false) {
        group(PhpBundle.message("border.title.require.dependencies")) {
          row {
            createComposerDependenciesTable(this) { requireDependencies = it }
          }
        }
        group(PhpBundle.message("border.title.require.dev.dependencies")) {
          row {
            createComposerDependenciesTable(this) { requireDevDependencies = it }
          }
        }
    }.apply {
      // Starts collapsed; the visible call uses the property value only at build time, and the
      // listener below handles later changes.
      expanded = false
    }.visible(useComposerProperty.get())

    // The dependency tables are only shown while Composer is enabled
    useComposerProperty.afterChange { additionalDependencies.visible(it) }

  }

  /**
   * Creates one table, wires its change callback and places its component in the row, filling the
   * width; three rows set its preferred height.
   */
  private fun createComposerDependenciesTable(
    row: Row,
    dependenciesProcessor: (List<ComposerDependency>) -> Unit
  ): PhpComposerDependenciesTable {
    val table = PhpComposerDependenciesTable()
      .setVisibleRowCount(3)
      .setEmptyState(PhpBundle.message("status.text.no.dependencies"))
    // Every model change hands the complete current list to the callback, never a difference.
    table.tableView.whenTableChanged { dependenciesProcessor(table.dependencies) }
    row.cell(table.component).align(Align.FILL).resizableColumn()
    return table
  }

}
