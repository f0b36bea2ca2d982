// Stand-in for the IDE platform's observable helpers (com.intellij.openapi.observable.util): a boolean property kept in the
// IDE's stored properties, and a listener to a table's changes.
@file:JvmName("ObservableUtil")

package com.intellij.openapi.observable.util

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.observable.properties.GraphProperty
import javax.swing.JTable
import javax.swing.event.TableModelEvent

fun GraphProperty<Boolean>.bindBooleanStorage(key: String): GraphProperty<Boolean> = apply {
  val properties = PropertiesComponent.getInstance()
  set(properties.getBoolean(key, get()))
  afterChange { properties.setValue(key, it, false) }
}

fun JTable.whenTableChanged(listener: (TableModelEvent) -> Unit) {
  model.addTableModelListener { listener(it) }
}
