/*
 * Builds a UI DSL panel with a "use Composer" checkbox and a collapsed group holding two
 * dependency tables, one for require and one for require-dev. The checkbox is bound to a boolean
 * property kept in storage, and the group's visibility follows that property when the panel is
 * built and after every later change. Each table pushes its whole current list into the matching
 * public field whenever its model changes. Callers therefore read the dependency fields after the
 * user has edited the tables.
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

class ComposerPanel(propertyGraph: PropertyGraph) {
  /**
   * Starts false and is bound to boolean storage under this key, so the checkbox state is stored
   * under that key rather than living only in this panel.
   */
  val useComposerProperty: GraphProperty<Boolean> = propertyGraph.property(false).bindBooleanStorage("PhpNewProjectWizard.phpUseComposer")

  /**
   * Reassigned as a whole by the require table's change listener; stays empty until the user edits
   * that table.
   */
  var requireDependencies: List<ComposerDependency> = emptyList()

  var requireDevDependencies: List<ComposerDependency> = emptyList()

  val panel: DialogPanel = panel {
    createComposerPanel(this)
  }

  private fun createComposerPanel(builder: Panel) {
    with(builder) {
      row {
        checkBox(PhpBundle.message("checkbox.use.composer"))
          .bindSelected(useComposerProperty)
      }.bottomGap(BottomGap.SMALL)

      val additionalDependenciesGroup = collapsibleGroup(PhpBundle.message("border.title.additional.dependencies"), false) {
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
        expanded = false
      }
      // Sets the starting visibility from the current value, because afterChange only reacts to
      // later changes and would ignore a value already loaded from storage.
      additionalDependenciesGroup.visible(useComposerProperty.get())
      useComposerProperty.afterChange { additionalDependenciesGroup.visible(it) }
    }
  }

  private fun createComposerDependenciesTable(
    row: Row,
    dependenciesProcessor: (List<ComposerDependency>) -> Unit
  ): PhpComposerDependenciesTable {
    val dependenciesTable = PhpComposerDependenciesTable().setVisibleRowCount(3).setEmptyState(PhpBundle.message("status.text.no.dependencies"))
    // Any model change re-reads the full dependency list and passes it to the processor, so the
    // field mirrors the table instead of collecting deltas.
    dependenciesTable.tableView.whenTableChanged {
      dependenciesProcessor(dependenciesTable.dependencies)
    }
    row.cell(dependenciesTable.component)
      .align(Align.FILL)
      .resizableColumn()
    return dependenciesTable
  }
}
