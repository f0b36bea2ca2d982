// Stand-in for the IDE platform's older Kotlin UI layout DSL (com.intellij.ui.layout): panel { row { +component; cell { ... } } } lays
// the cells of each row, one row under the other, into a plain Swing panel.
package com.intellij.ui.layout

import com.intellij.openapi.ui.DialogPanel
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

fun panel(init: LayoutBuilder.() -> Unit): DialogPanel {
  val panel = DialogPanel()
  panel.layout = BoxLayout(panel, BoxLayout.Y_AXIS)
  LayoutBuilder(panel).init()
  return panel
}

class LayoutBuilder(val panel: JPanel) {
  fun row(label: JLabel? = null, separated: Boolean = false, init: Row.() -> Unit): Row {
    val row = Row()
    label?.let { row.panel.add(it) }
    panel.add(row.panel)
    row.init()
    return row
  }
}

class Row {
  val panel = JPanel().apply { layout = BoxLayout(this, BoxLayout.X_AXIS) }
  val grow = CCFlags.grow
  val growX = CCFlags.growX
  val pushX = CCFlags.pushX

  operator fun JComponent.unaryPlus() {
    panel.add(this)
  }

  fun cell(isVerticalFlow: Boolean = false, init: Row.() -> Unit) {
    init()
  }

  fun label(text: String): CellBuilder<JLabel> = addCell(JLabel(text))

  /** An empty cell. */
  fun placeholder(): CellBuilder<JComponent> = addCell(JPanel())

  operator fun <T : JComponent> T.invoke(vararg constraints: CCFlags): CellBuilder<T> = addCell(this)

  private fun <T : JComponent> addCell(component: T): CellBuilder<T> {
    panel.add(component)
    return CellBuilder(component)
  }
}

class CellBuilder<T : JComponent>(val component: T) {
  /** Layout hints (grow, push); the stand-in's box layout takes none. */
  fun constraints(vararg constraints: CCFlags): CellBuilder<T> = this
}

@Suppress("EnumEntryName")
enum class CCFlags { grow, growX, pushX }
