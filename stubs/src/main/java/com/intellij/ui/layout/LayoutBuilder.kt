// Stand-in for the IDE platform's older Kotlin UI layout DSL (com.intellij.ui.layout): panel { row { ... } } lays the cells of each row into a plain Swing panel.
package com.intellij.ui.layout

import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

fun panel(init: LayoutBuilder.() -> Unit): JPanel {
  val builder = LayoutBuilder()
  builder.init()
  return builder.panel
}

class LayoutBuilder {
  val panel = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }

  fun row(init: Row.() -> Unit): Row {
    val row = Row()
    panel.add(row.panel)
    row.init()
    return row
  }
}

class Row {
  val panel = JPanel()
  val growX = CCFlags.growX
  val pushX = CCFlags.pushX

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
  /** Layout hints (grow, push); the stand-in's flow layout takes none. */
  fun constraints(vararg constraints: CCFlags): CellBuilder<T> = this
}

@Suppress("EnumEntryName")
enum class CCFlags { growX, pushX }
