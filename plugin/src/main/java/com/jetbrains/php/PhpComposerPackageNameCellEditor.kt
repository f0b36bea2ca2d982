/*
 * A Swing cell editor that edits a cell through a single text field. The field offers package-name
 * completion from ComposerCreateProjectForm's provider and is tied to the default project. When
 * editing stops, the table receives whatever text the field holds.
 */
package com.jetbrains.php

import com.intellij.openapi.project.ProjectManager
import com.intellij.util.textCompletion.TextFieldWithCompletion
import com.jetbrains.php.composer.ComposerCreateProjectForm
import java.awt.Component
import javax.swing.AbstractCellEditor
import javax.swing.JTable
import javax.swing.table.TableCellEditor

class PhpComposerPackageNameCellEditor : AbstractCellEditor(), TableCellEditor {

  /**
   * Created once per editor instance and shared by every cell this editor opens.
   */
  private val myEditor = TextFieldWithCompletion(ProjectManager.getInstance().defaultProject,
                                                 ComposerCreateProjectForm.createPackageCompletionProvider(),
                                                 "",
                                                 true,
                                                 true,
                                                 true);

  /**
   * Returns the raw field text, so an empty field gives an empty string rather than null.
   */
  override fun getCellEditorValue(): String = myEditor.text

  override fun getTableCellEditorComponent(table: JTable?,
                                           value: Any?,
                                           isSelected: Boolean,
                                           row: Int,
                                           column: Int): Component {

    // Reuses one text field for every cell and loads the incoming value into it each time.
    myEditor.text = value?.toString() ?: ""
    return myEditor
  }
}
