/*
 * An editable list table of Composer dependencies with a package name column and a version column.
 * The version column reads and writes through a property reference. It can only be edited once the
 * row's package name is non-empty, and it offers the versions that
 * ComposerCreateProjectForm.getPackageVersions returns for that name in a combo box. New rows
 * start with an empty name and the default version. The base class treats a row with an empty name
 * as empty.
 */
package com.jetbrains.php

import com.intellij.execution.util.ListTableWithButtons
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.ListTableModel
import com.jetbrains.php.composer.ComposerCreateProjectForm
import com.intellij.openapi.ui.ComboBoxTableRenderer
import com.jetbrains.php.composer.addDependency.ComposerPackage
import javax.swing.table.TableCellEditor
import kotlin.reflect.KMutableProperty1

internal class PhpComposerDependenciesTable : ListTableWithButtons<ComposerDependency>() {

  /**
   * Reads the base class's elements; assigning replaces every row through setValues.
   */
  var dependencies: List<ComposerDependency>
    get() = this.elements
    set(value) = this.setValues(value)

  override fun createListModel(): ListTableModel<ComposerDependency> {
    // The name column is built first because the version column asks it for each row's package
    // name.
    val nameColumnInfo = packageNameColumn(ComposerDependency::name)
    val versionColumnInfo = packageVersionColumn(nameColumnInfo, ComposerDependency::version)
    return ListTableModel(nameColumnInfo, versionColumnInfo)
  }

  private fun packageNameColumn(property: KMutableProperty1<ComposerDependency, String>): PackageNameColumnInfo {
    return PackageNameColumnInfo(property)
  }

  private fun packageVersionColumn(
    nameColumnInfo: PackageNameColumnInfo,
    property: KMutableProperty1<ComposerDependency, String>
  ) =
    object : ColumnInfo<ComposerDependency, String>(null) {

      override fun valueOf(item: ComposerDependency): String {
        return property.get(item)
      }

      // A freshly added row has the name "" and so stays locked until a name is entered.
      override fun isCellEditable(item: ComposerDependency): Boolean {
        val packageName = nameColumnInfo.valueOf(item)
        return packageName.isNotEmpty()
      }

      override fun getEditor(item: ComposerDependency): TableCellEditor {
        val packageName = nameColumnInfo.valueOf(item)
        if (packageName.isEmpty()) {
          return ComboBoxTableRenderer(emptyArray<String>())
        }
        // Versions are fetched again each time editing starts, so they follow the name the row
        // currently has.
        val packageVersions = ComposerCreateProjectForm.getPackageVersions(packageName)
        // A click count of 1 opens the combo box on a single click.
        return ComboBoxTableRenderer(packageVersions.toTypedArray())
          .withClickCount(1)
      }

      override fun setValue(item: ComposerDependency, value: String) {
        property.set(item, value)
      }
    }

  override fun createElement(): ComposerDependency {
    return ComposerDependency("", ComposerPackage.getDefaultVersion())
  }


  override fun canDeleteElement(selection: ComposerDependency?): Boolean {
    return true
  }

  /**
   * Builds a new instance, so editing the copy leaves the source row unchanged.
   */
  override fun cloneElement(variable: ComposerDependency): ComposerDependency {
    return ComposerDependency(variable.name, variable.version)
  }

  /**
   * Only the name decides emptiness; a row with just a version still counts as empty.
   */
  override fun isEmpty(element: ComposerDependency): Boolean {
    return element.name.isEmpty()
  }
}
