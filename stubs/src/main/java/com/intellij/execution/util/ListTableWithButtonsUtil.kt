// Stand-in for the IDE platform's table helpers of com.intellij.execution.util: rows shown and the text of an empty table
// (kept on the table view; the stand-in draws nothing).
@file:JvmName("ListTableWithButtonsUtil")

package com.intellij.execution.util

fun <T : ListTableWithButtons<*>> T.setVisibleRowCount(count: Int): T = apply {
  tableView.preferredScrollableViewportSize =
    java.awt.Dimension(tableView.preferredScrollableViewportSize.width, tableView.rowHeight * count)
}

fun <T : ListTableWithButtons<*>> T.setEmptyState(text: String): T = apply {
  tableView.putClientProperty("emptyText", text)
}
