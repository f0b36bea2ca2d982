package com.jetbrains.php

import com.intellij.util.ui.ColumnInfo
import javax.swing.table.TableCellEditor
import kotlin.reflect.KMutableProperty1

/**
 * The package-name column of the Composer dependencies table: the name property of a row, edited with package-name
 * completion.
 */
internal class PackageNameColumnInfo(private val property: KMutableProperty1<ComposerDependency, String>) :
  ColumnInfo<ComposerDependency, String>(null) {
  override fun valueOf(item: ComposerDependency): String = property.get(item)

  override fun isCellEditable(item: ComposerDependency): Boolean = true

  override fun setValue(item: ComposerDependency, value: String) {
    property.set(item, value)
  }

  override fun getEditor(item: ComposerDependency): TableCellEditor = PhpComposerPackageNameCellEditor()
}
