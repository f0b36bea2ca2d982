/*
 * Builds the exception-analysis, custom-format-function and include-analysis sections of a PHP
 * settings dialog with the Kotlin UI DSL, and embeds two panels that the caller builds and passes
 * in. The lateinit fields are assigned while the panel initializer runs in the constructor. They
 * are therefore set once construction finishes, and the owner reads and fills them afterwards.
 */
package com.jetbrains.php.config

import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.CollapsibleRow
import com.intellij.ui.dsl.builder.LabelPosition
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.php.PhpBundle
import javax.swing.JCheckBox
import javax.swing.JPanel
import kotlin.jvm.JvmField

class PhpAnalysisTab(
  uncheckedExceptionsToolbar: JPanel,
  customFormatFunctionPanel: JPanel,
) {
  lateinit var myCallTreeAnalysisDepth: ComboBox<Int>
  lateinit var mySkipConstantParams: JCheckBox
  lateinit var customFormatFunctionsRow: CollapsibleRow
  lateinit var myDocumentRootPath: TextFieldWithBrowseButton
  @JvmField
  val panel: DialogPanel = panel {
    collapsibleGroup(PhpBundle.message("PhpProjectConfigurable.exception.analysis")) {
      row(PhpBundle.message("PhpProjectConfigurable.exception.analysis.depth")) {
        // The combo box is created with no items, so the owner must supply the depth values before
        // one can be chosen.
        myCallTreeAnalysisDepth = comboBox(listOf<Int>()).component
        mySkipConstantParams = checkBox(PhpBundle.message("skip.constant.params")).applyToComponent {
          isSelected = true
        }.align(AlignX.RIGHT).component
      }
      row {
        cell(uncheckedExceptionsToolbar).label(PhpBundle.message("PhpProjectConfigurable.exception.analysis.unchecked.exceptions"),
                                               LabelPosition.TOP).align(AlignX.FILL)
      }
    }.expanded = true

    // The handle is kept so the owner can expand or collapse this group; unlike the group above,
    // no expanded state is set here.
    customFormatFunctionsRow = collapsibleGroup(PhpBundle.message("PhpProjectConfigurable.analysis.custom.format.functions")) {
      row {
        cell(customFormatFunctionPanel).align(AlignX.FILL)
      }
    }

    group(PhpBundle.message("border.title.include.analysis")) {
      row {
        myDocumentRootPath = cell(TextFieldWithBrowseButton()).align(AlignX.FILL).component
      }
    }
  }
}
