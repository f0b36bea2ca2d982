package com.jetbrains.php.robo.run

import com.intellij.ui.treeStructure.Tree
import java.awt.event.MouseEvent
import javax.swing.tree.DefaultMutableTreeNode

/**
 * Runs the task that is double-clicked in the Robo tasks tree; the root node runs nothing.
 */
internal class DoubleClickListener(private val tree: Tree, private val viewer: RoboTasksViewer) : com.intellij.ui.DoubleClickListener() {
  override fun onDoubleClick(event: MouseEvent): Boolean {
    val node = tree.selectionPath?.lastPathComponent as? DefaultMutableTreeNode ?: return false
    if (node.isRoot) return false
    runTask(node.userObject.toString(), viewer.project)
    return true
  }
}
