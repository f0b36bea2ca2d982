/*
 * Builds the analysis settings panel with the Kotlin UI DSL in three sections: exception analysis,
 * custom format functions, and include analysis. The two panels passed in are placed into the
 * first two sections as given. The panel is built while the object is constructed, and that build
 * is where the four lateinit component fields get their values. Callers read and write settings
 * through those fields and show the panel itself.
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
import javax.swing.JLabel
import javax.swing.JPanel

internal class PhpAnalysisTab(uncheckedExceptionsToolbar: JPanel,
                              customFormatFunctionPanel: JPanel) {
  /**
   * Set inside the panel builder below. All four fields hold their components once the constructor
   * returns.
   */
  lateinit var myCallTreeAnalysisDepth: ComboBox<Int>
  lateinit var mySkipConstantParams: JCheckBox
  lateinit var customFormatFunctionsRow: CollapsibleRow
  lateinit var myDocumentRootPath: TextFieldWithBrowseButton

  @JvmField
  val panel: DialogPanel = panel {
    collapsibleGroup(PhpBundle.message("PhpProjectConfigurable.exception.analysis")) {
      row(PhpBundle.message("PhpProjectConfigurable.exception.analysis.depth")) {
        // Created with an empty item list, so it offers no depth values until items are added to
        // it.
        myCallTreeAnalysisDepth = comboBox(emptyList<Int>())
          .component
        // Starts checked and sits at the right end of the same row as the depth combo box.
        mySkipConstantParams = checkBox(PhpBundle.message("skip.constant.params"))
          .selected(true)
          .align(AlignX.RIGHT)
          .component
      }
      row {
        // The label goes above the toolbar panel, and the panel fills the row's width.
        cell(uncheckedExceptionsToolbar)
          .label(PhpBundle.message("PhpProjectConfigurable.exception.analysis.unchecked.exceptions"), LabelPosition.TOP)
          .align(AlignX.FILL)
      }
    }.expanded = true
    // The row is kept in a field so its expanded state can be read or changed after construction.
    customFormatFunctionsRow = collapsibleGroup(PhpBundle.message("PhpProjectConfigurable.analysis.custom.format.functions")) {
      row {
        cell(customFormatFunctionPanel)
          .align(AlignX.FILL)
      }
    }
    group(PhpBundle.message("border.title.include.analysis")) {
      // A JLabel is passed instead of a plain string so the label can carry a tooltip.
      row(JLabel(PhpBundle.message("label.server.document.root")).apply { toolTipText = PhpBundle.message("tooltip.defaults.to.project.folder") }) {
        myDocumentRootPath = cell(TextFieldWithBrowseButton())
          .align(AlignX.FILL)
          .component
      }
    }
  }
}
