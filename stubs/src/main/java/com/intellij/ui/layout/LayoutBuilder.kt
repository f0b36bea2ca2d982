// Stand-in for the IDE platform's old Kotlin layout DSL (panel { row { component(grow) } }): the components are added to the panel in order, nothing is laid out.
package com.intellij.ui.layout

import com.intellij.openapi.ui.DialogPanel
import javax.swing.JComponent

enum class CCFlags { grow, growX, growY, push, pushX, pushY }

open class Cell(protected val dialogPanel: DialogPanel) {
  val grow: CCFlags = CCFlags.grow
  val growX: CCFlags = CCFlags.growX

  operator fun <T : JComponent> T.invoke(vararg constraints: CCFlags): T {
    dialogPanel.add(this)
    return this
  }

  fun cell(isVerticalFlow: Boolean = false, init: Cell.() -> Unit) {
    Cell(dialogPanel).init()
  }
}

class Row(dialogPanel: DialogPanel) : Cell(dialogPanel)

class LayoutBuilder(private val dialogPanel: DialogPanel) {
  fun row(init: Row.() -> Unit): Row = Row(dialogPanel).apply(init)
}

fun panel(init: LayoutBuilder.() -> Unit): DialogPanel {
  val dialogPanel = DialogPanel()
  LayoutBuilder(dialogPanel).init()
  return dialogPanel
}
