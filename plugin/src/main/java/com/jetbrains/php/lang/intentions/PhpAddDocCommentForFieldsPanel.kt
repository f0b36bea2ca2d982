/*
 * Builds a small dialog panel that asks whether to add PHPDoc comments to properties and, if so,
 * whether to add them to every property or only to those without a declared type, starting from
 * choices saved for the project. The checkbox and the radio group are bound to two private flags,
 * which change only when apply() copies the UI state into them. Callers should call apply() before
 * getDocOption() or rememberChoices(); otherwise both see the values loaded at construction.
 * getDocOption() turns the two flags into a PhpGenerateDocOption, and rememberChoices() stores
 * them back for the next time.
 */
package com.jetbrains.php.lang.intentions

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected
import com.jetbrains.php.PhpBundle

class PhpAddDocCommentForFieldsPanel(private val project: Project) {
  val panel: DialogPanel

  /**
   * Assigned in the first row of the builder, before enabledIf reads its selected state, so that
   * row must stay ahead of the radio group.
   */
  private lateinit var checkBox: Cell<JBCheckBox>

  private var addPhpDoc: Boolean = true
  private var addPhpDocForAllProperties: Boolean = false

  init {
    // A missing key falls back to the defaults, true and false; any stored text other than "true"
    // reads as false.
    addPhpDoc = PropertiesComponent.getInstance(this.project).getValue(ADD_PHP_DOC)?.toBoolean() ?: true
    addPhpDocForAllProperties = PropertiesComponent.getInstance(this.project).getValue(ADD_PHP_DOC_FOR_ALL_PROPERTIES)?.toBoolean() ?: false

    panel = panel {
      row {
        checkBox = checkBox(PhpBundle.message("checkbox.add.phpdoc")).bindSelected(::addPhpDoc, { addPhpDoc = it })
      }
      // The radio values false and true are what bind writes to addPhpDocForAllProperties, and the
      // whole group is disabled while the checkbox is cleared.
      buttonsGroup(indent = true) {
        row {
          radioButton(PhpBundle.message("radio.only.for.properties.without.declared.type"), false).selected(true)
        }
        row {
          radioButton(PhpBundle.message("radio.for.all.properties"), true).selected(false)
        }
      }.bind(::addPhpDocForAllProperties, { addPhpDocForAllProperties = it }).enabledIf(checkBox.selected)
    }
  }

  fun apply() {
    panel.apply()
  }

  /**
   * The checkbox wins: with addPhpDoc false the result is NONE, even if addPhpDocForAllProperties
   * is true.
   */
  fun getDocOption(): PhpGenerateDocOption = when {
    !addPhpDoc -> PhpGenerateDocOption.NONE
    addPhpDocForAllProperties -> PhpGenerateDocOption.ALWAYS
    else -> PhpGenerateDocOption.WITHOUT_DECLARED_TYPE
  }

  fun rememberChoices() {
    // The third argument is the default, matching the fallbacks used in init.
    PropertiesComponent.getInstance(project).setValue(ADD_PHP_DOC, addPhpDoc, true)
    PropertiesComponent.getInstance(project).setValue(ADD_PHP_DOC_FOR_ALL_PROPERTIES, addPhpDocForAllProperties, false)
  }

  companion object {
    private const val ADD_PHP_DOC = "php.add.doc.comment.for.fields.panel.add.php.doc"
    private const val ADD_PHP_DOC_FOR_ALL_PROPERTIES =
      "php.add.doc.comment.for.fields.panel.add.php.doc.for.all.properties"
  }
}
