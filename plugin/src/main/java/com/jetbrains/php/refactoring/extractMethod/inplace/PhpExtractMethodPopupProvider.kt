/*
 * Builds the options panel shown during in-place PHP extract-method, with a PHPDoc checkbox, a
 * link to the full dialog and a shortcut that also opens it. The checkbox writes generatePhpDoc
 * and then calls changeListener. The link and the shortcut both call showDialogAction, the link
 * with a null event. These callbacks read the fields when they fire, so setters may run before or
 * after the panel is built.
 */
package com.jetbrains.php.refactoring.extractMethod.inplace

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.actionListener
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.refactoring.PhpRefactoringSettings

import javax.swing.LayoutFocusTraversalPolicy

class PhpExtractMethodPopupProvider {

  internal var showDialogAction: (AnActionEvent?) -> Unit = {}
  internal var changeListener: () -> Unit = {}

  internal val ACTION_EXTRACT_METHOD = "ExtractMethod"

  val panel: DialogPanel by lazy { createPanel() }

  /**
   * Starts from the saved setting; within this class only the checkbox changes it, and the setting
   * is never written back here.
   */
  var generatePhpDoc = PhpRefactoringSettings.getInstance().EXTRACT_METHOD_GENERATE_PHPDOC
    internal set

  fun setShowDialogAction(action: (AnActionEvent?) -> Unit) {
    showDialogAction = action
  }

  fun setChangeListener(listener: () -> Unit) {
    changeListener = listener
  }

  private fun createPanel(): DialogPanel {

    // Only the first focusable element requests focus
    var hasFocusedElement = false
    // Only the first cell this is called on gets initial focus; later calls do nothing.
    fun <T : JBCheckBox> Cell<T>.focusIfEmpty() {
      if (!hasFocusedElement) {
        hasFocusedElement = true
        focused()
      }
    }

    @Suppress("UnstableApiUsage") val extractMethodOptionsPanel = panel {
      row {
        checkBox(PhpBundle.message("PhpExtractMethodDialog.generate.php.doc.inplace"))
          .selected(generatePhpDoc)
          .actionListener { _, checkBox ->
            generatePhpDoc = checkBox.isSelected()
            changeListener()
          }
          .focusIfEmpty()
      }
      row {
        link(PhpBundle.message("extract.method.link.label.more.options")) {
          showDialogAction(null)
        }.applyToComponent {
          this.isFocusable = true
        }
        comment(KeymapUtil.getFirstKeyboardShortcutText(ACTION_EXTRACT_METHOD))
      }
    }
    // As a focus cycle root, Tab cycles between the checkbox and the link and stays inside the
    // popup.
    extractMethodOptionsPanel.apply {
      isFocusCycleRoot = true
      focusTraversalPolicy = LayoutFocusTraversalPolicy()
    }

    // Fires on the keys the active keymap binds to ExtractMethod while focus is within the panel,
    // and passes the real event on.
    DumbAwareAction.create { event -> showDialogAction(event) }.registerCustomShortcutSet(KeymapUtil.getActiveKeymapShortcuts(ACTION_EXTRACT_METHOD), extractMethodOptionsPanel);
    return extractMethodOptionsPanel
  }
}
