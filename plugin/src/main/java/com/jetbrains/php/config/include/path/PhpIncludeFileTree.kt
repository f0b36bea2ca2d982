/*
 * Builds a file chooser tree over a virtual root derived from the model, filtered to included
 * paths. Property initializers wire the tree, descriptor, renderer and file system tree in
 * declaration order, then init schedules expansion toward included paths. update rebuilds the
 * tree, repaintSelected redraws around the selection, and selectedFiles reads the current
 * selection.
 */
package com.jetbrains.php.config.include.path

import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileChooser.ex.FileNodeDescriptor
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.ClientProperty
import com.intellij.ui.tree.ui.DefaultTreeUI
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.Function
import com.intellij.util.PathUtil
import com.intellij.util.ui.tree.TreeUtil
import kotlin.streams.asStream
import java.util.Collections
import javax.swing.tree.DefaultMutableTreeNode

class PhpIncludeFileTree(internal val model: PhpIncludePathsModel) {
  private val tree: Tree = Tree().apply {
    isRootVisible = false
    showsRootHandles = true
    ClientProperty.put(this, DefaultTreeUI.AUTO_EXPAND_FILTER, { true })
  }

  /**
   * Files and folders are both selectable, several at once, and jars are not. Only the virtual
   * include root is shown, never the file system roots.
   */
  private val descriptor: FileChooserDescriptor = FileChooserDescriptor(true, true, false, false, false, true)
    .withFileFilter(::matchesIncludedPaths)
    .withRoots(listOf(PhpIncludeVirtualRoot(model)))
    .apply { isShowFileSystemRoots = false }

  private val renderer: PhpIncludeRenderer = PhpIncludeRenderer(this)

  private val fileSystemTree = PhpIncludeFileSystemTree(model.project, descriptor, tree, renderer)

  fun selectedFiles(): Collection<VirtualFile> = fileSystemTree.selectedFiles.toList()

  fun getComponent() = tree

  /**
   * Runs after the property initializers above, so the tree is already attached to the file system
   * tree when expansion is requested.
   */
  init {
    promiseExpandMarkedNodes()
  }

  fun update() {
    fileSystemTree.updateTree()
  }

  fun repaintSelected() {
    // A null selection becomes an empty array, so the chain below does nothing.
    val selectionPaths = tree.selectionPaths ?: arrayOf()
    // For each selected path, gathers it and its expanded descendants, then each node plus its
    // direct children, and repaints every distinct node once.
    selectionPaths.asSequence()
      .flatMap { path -> TreeUtil.collectExpandedPaths(tree, path) + path }
      .mapNotNull { it.lastPathComponent as? DefaultMutableTreeNode }
      .flatMap { node -> Collections.list(node.children()).toMutableList().apply { add(node) } }
      .distinct()
      .map { TreeUtil.getPathFromRoot(it) }
      .forEach { TreeUtil.repaintPath(tree, it) }
  }

  fun promiseExpandMarkedNodes() {
    // Targets the parent directory of each included path, so "/p/lib/a.php" gives "/p/lib". Shared
    // parents are visited only once, and nodes are matched by their file path.
    TreeUtil.promiseExpand(tree, model.allIncludedPaths.asSequence()
      .map { PathUtil.getParentPath(it) }
      .distinct()
      .map { PhpIncludeExpandVisitor(it, Function { node -> getFileFromNode(node)?.path }) }
      .asStream())
  }

  /**
   * Returns null for anything but a DefaultMutableTreeNode holding a FileNodeDescriptor.
   */
  internal fun getFileFromNode(node: Any?): VirtualFile? {
    val descriptor = ((node as? DefaultMutableTreeNode)?.userObject as? FileNodeDescriptor)
    return descriptor?.element?.file
  }

  // Shows only files lying on the way to or inside an included path
  private fun matchesIncludedPaths(file: VirtualFile): Boolean {
    // Placeholder files pass whatever the included paths are.
    if (file is InvalidVirtualFile)
      return true
    // Checks are non-strict both ways. With include "/p/lib", "/p" passes as an ancestor and
    // "/p/lib/x" as a descendant, while "/p/other" fails.
    return model.allIncludedPaths.any { include -> FileUtil.isAncestor(include, file.path, false) || FileUtil.isAncestor(file.path, include, false) }
  }
}
