/*
 * Builds the Swing panel for the in-place extract-method popup. It holds a checkbox that toggles
 * PhpDoc generation, a link to the full dialog and a hint showing the Extract Method shortcut.
 * Checkbox changes update generatePhpDoc and then fire the change listener. Both the link and that
 * shortcut call the show-dialog callback. The callbacks are read from fields when the event fires,
 * so they can be set before or after the panel is first built.
 */
package com.jetbrains.php.refactoring.extractMethod.inplace

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.actionListener
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.refactoring.PhpRefactoringSettings
import javax.swing.LayoutFocusTraversalPolicy

class PhpExtractMethodPopupProvider {
  /**
   * Defaults to a no-op. It receives null when the link is clicked and the key event when the
   * shortcut is pressed.
   */
  private var showDialogAction: (AnActionEvent?) -> Unit = {}
  private var changeListener: () -> Unit = {}

  private val ACTION_EXTRACT_METHOD = "ExtractMethod"

  /**
   * The panel is built on first access and then reused.
   */
  val panel: DialogPanel by lazy { createPanel() }

  /**
   * Starts from the stored refactoring setting; the only writer here is the checkbox, and nothing
   * here writes the value back to the settings.
   */
  var generatePhpDoc: Boolean = PhpRefactoringSettings.getInstance().EXTRACT_METHOD_GENERATE_PHPDOC
    private set

  fun setShowDialogAction(action: (AnActionEvent?) -> Unit) {
    showDialogAction = action
  }

  fun setChangeListener(listener: () -> Unit) {
    changeListener = listener
  }

  private fun createPanel(): DialogPanel {

    var hasFocusedElement = false
    val p = panel {
      row {
        checkBox(PhpBundle.message("PhpExtractMethodDialog.generate.php.doc.inplace")).selected(generatePhpDoc)
          .actionListener { _, component ->
            generatePhpDoc = component.isSelected
            // Runs after the field is updated, so the listener already sees the new value.
            changeListener()
          }
          .apply {
            // only the first focusable element receives the initial focus
            if (!hasFocusedElement) {
              hasFocusedElement = true
              focused()
            }
          }
      }

      row {
        link(PhpBundle.message("extract.method.link.label.more.options")) {
          showDialogAction(null)
        }.applyToComponent {
          // Makes the link reachable by Tab within the panel's focus cycle.
          isFocusable = true
        }

        comment(KeymapUtil.getFirstKeyboardShortcutText(ACTION_EXTRACT_METHOD))
      }
    }
    // As a focus cycle root, the panel keeps Tab navigation within its own components, ordered by
    // layout.
    p.isFocusCycleRoot = true
    p.setFocusTraversalPolicy(LayoutFocusTraversalPolicy())

    // The shortcut is bound to the panel, so pressing it while the popup has focus opens the full
    // dialog.
    DumbAwareAction.create {
      showDialogAction(it)
    }.registerCustomShortcutSet(KeymapUtil.getActiveKeymapShortcuts(ACTION_EXTRACT_METHOD), p)
    return p
  }

}
