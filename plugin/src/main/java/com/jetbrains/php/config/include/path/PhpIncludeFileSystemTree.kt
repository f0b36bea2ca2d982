/*
 * A file system tree over the given Swing tree and renderer, with no extra options. Its sibling
 * order puts InvalidVirtualFile nodes first and leaves every other comparison to the platform file
 * comparator.
 */
package com.jetbrains.php.config.include.path

import com.intellij.ide.util.treeView.NodeDescriptor
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileChooser.ex.FileNodeDescriptor
import com.intellij.openapi.fileChooser.ex.FileSystemTreeImpl
import com.intellij.openapi.fileChooser.impl.FileComparator
import com.intellij.openapi.project.Project
import com.intellij.ui.treeStructure.Tree
import java.util.Comparator

class PhpIncludeFileSystemTree(project: Project,
                               descriptor: FileChooserDescriptor,
                               tree: Tree,
                               renderer: PhpIncludeRenderer)
  : FileSystemTreeImpl(project, descriptor, tree, renderer, null, null) {
  // Invalid files are sorted before all others
  override fun getFileComparator(): Comparator<in NodeDescriptor<*>> = Comparator { o1, o2 ->
    val isInvalid1 = o1 is FileNodeDescriptor && o1.element?.file is InvalidVirtualFile
    val isInvalid2 = o2 is FileNodeDescriptor && o2.element?.file is InvalidVirtualFile
    // A node that is not a FileNodeDescriptor, or has no file, counts as valid. Ties between two
    // invalid or two valid nodes go to FileComparator.
    when {
      isInvalid1 && !isInvalid2 -> -1
      !isInvalid1 && isInvalid2 -> 1
      else -> FileComparator.getInstance().compare(o1, o2)
    }
  }
}
