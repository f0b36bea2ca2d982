/*
 * Builds the PHP runtime settings panel: the passed-in extension tree fills a resizable row,
 * followed by a hidden note label, a sync button and an expanded advanced group with the default
 * stubs path field. The fields are assigned during construction, and the owner decides when the
 * label shows and what the button does.
 */
package com.jetbrains.php.config

import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.CheckboxTree
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.CollapsibleRow
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.php.PhpBundle
import javax.swing.JButton
import javax.swing.JLabel
import kotlin.jvm.JvmField

class PhpRuntimeTab(extensionTree: CheckboxTree) {
  lateinit var myExtensionsValidationLabel: JLabel
  lateinit var mySyncExtensionsWithInterpreterButton: JButton
  lateinit var defaultStubsPathRow: CollapsibleRow
  lateinit var myDefaultStubsPath: TextFieldWithBrowseButton

  @JvmField
  val panel: DialogPanel = panel {
    // resizableRow lets this row, and so the tree, take any extra vertical space when the dialog
    // grows.
    row {
      cell(extensionTree).align(Align.FILL)
    }.resizableRow()
    row {
      // The label starts hidden and nothing here shows it, so the owner must make it visible.
      myExtensionsValidationLabel =
        label(PhpBundle.message("html.note.core.extensions.are.part.of.the.php.core.and.cannot.be.left.out.of.a.php.binary.with.compilation.options.html")).applyToComponent {
          isVisible = false
        }.component
    }
    row {
      // the actual action is attached to the button by the owner of this tab
      mySyncExtensionsWithInterpreterButton = button(
        PhpBundle.message("button.sync.extensions.with.interpreter")) { }.component
    }
    defaultStubsPathRow = collapsibleGroup(PhpBundle.message("PhpProjectConfigurable.advanced.settings")) {
      row(PhpBundle.message("PhpProjectConfigurable.default.stubs.path")) {
        myDefaultStubsPath = cell(TextFieldWithBrowseButton()).align(AlignX.FILL).component
      }
    }.apply { expanded = true }
  }
}
