/*
 * Visits tree nodes by path component, comparing node names from the name function as file paths.
 */
package com.jetbrains.php.config.include.path

import com.intellij.openapi.util.io.FileUtil
import com.intellij.ui.tree.TreeVisitor
import com.intellij.util.Function

class PhpIncludeExpandVisitor(component: String, nameFunction: Function<Any, String?>)
  : TreeVisitor.ByComponent<String, String>(component, nameFunction) {
  /**
   * True only for strict descent: "/a" with "/a/b" is true, while "/a" with "/a" is false.
   */
  override fun contains(pathComponent: String, thisComponent: String): Boolean {
    return FileUtil.isAncestor(pathComponent, thisComponent, true)
  }
}
