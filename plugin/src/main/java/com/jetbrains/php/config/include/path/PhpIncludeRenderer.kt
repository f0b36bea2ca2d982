/*
 * Renders nodes of the include tree, styling each by how its file relates to the model read
 * through the owning PhpIncludeFileTree. getPresentation gives placeholder files red text and
 * excluded files orange text, each with a matching tooltip. customizeCellRenderer runs the default
 * rendering, then swaps icons to mark excluded directories and exactly included paths.
 */
package com.jetbrains.php.config.include.path

import com.intellij.icons.AllIcons
import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.util.treeView.NodeRenderer
import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.fileChooser.ex.FileNodeDescriptor
import com.intellij.ui.JBColor
import com.jetbrains.php.PhpBundle
import javax.swing.JTree

class PhpIncludeRenderer(private val fileTree: PhpIncludeFileTree) : NodeRenderer() {
  override fun getPresentation(node: Any?): ItemPresentation? {
    // Anything other than a FileNodeDescriptor gets the default presentation.
    val descriptor: FileNodeDescriptor = node as? FileNodeDescriptor ?:
                                         return super.getPresentation(node)

    val file = descriptor.element.file

    // This check comes first, so a placeholder file is shown red even when its path lies under an
    // excluded one.
    if (file is InvalidVirtualFile) {
      val data = PresentationData(node.toString(), "", descriptor.icon, null)
      data.tooltip = PhpBundle.message("php.include.path.invalid.file.description")
      data.forcedTextForeground = JBColor.RED
      return data
    }

    // A descriptor without a file skips the excluded check.
    if (file != null && fileTree.model.isUnderExcluded(file.path)) {
      val data = PresentationData(node.toString(), "", descriptor.icon, null)
      data.tooltip = PhpBundle.message("php.include.path.excluded.file.description")
      data.forcedTextForeground = JBColor.ORANGE
      return data
    }

    return super.getPresentation(node)
  }

  override fun customizeCellRenderer(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean) {
    super.customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus)
    // Nodes without a file keep the default icon and tooltip.
    val file = fileTree.getFileFromNode(value) ?: return
    // An excluded directory returns early, so an included path that is also excluded gets the
    // exclude icon, not the library one.
    if (file.isDirectory) {
      if (fileTree.model.isUnderExcluded(file.path)) {
        icon = AllIcons.Modules.ExcludeRoot
        toolTipText = PhpBundle.message("php.include.path.excluded.file.description")
        return
      }
    }
    // Only exact path matches count, so files inside an included directory keep their normal icon.
    if (fileTree.model.allIncludedPaths.contains(file.path)) {
      icon = AllIcons.Nodes.PpLibFolder
      toolTipText = PhpBundle.message("php.include.path.library.file.description")
    }
  }
}
