// Stand-in for the IDE platform's older UI DSL (com.intellij.ui.layout): panel { row { +component; cell { ... } } } lays
// the components out in rows, one under the other.
package com.intellij.ui.layout

import com.intellij.openapi.ui.DialogPanel
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class LayoutBuilder(private val panel: JPanel) {
  fun row(label: JLabel? = null, separated: Boolean = false, init: Row.() -> Unit) {
    val row = JPanel()
    row.layout = BoxLayout(row, BoxLayout.X_AXIS)
    label?.let { row.add(it) }
    Row(row).init()
    panel.add(row)
  }
}

class Row(private val row: JPanel) {
  operator fun JComponent.unaryPlus() {
    row.add(this)
  }

  fun cell(init: Row.() -> Unit) {
    init()
  }
}

fun panel(init: LayoutBuilder.() -> Unit): DialogPanel {
  val panel = DialogPanel()
  panel.layout = BoxLayout(panel, BoxLayout.Y_AXIS)
  LayoutBuilder(panel).init()
  return panel
}
