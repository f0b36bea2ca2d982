// Stand-in for the IDE platform's Kotlin UI DSL: a settings panel built of labelled rows (the stand-in keeps the row labels).
package com.intellij.ui.dsl.builder

interface Row

interface Panel {
  fun row(label: String = "", init: Row.() -> Unit): Row
}
