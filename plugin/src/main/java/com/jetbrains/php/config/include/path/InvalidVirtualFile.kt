/*
 * Stands in a tree for a path without a real file: named by the presentable path, reporting the
 * raw path, with no children.
 */
package com.jetbrains.php.config.include.path

import com.intellij.openapi.ui.UiUtils
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.newvfs.impl.FakeVirtualFile

class InvalidVirtualFile(
  parent: VirtualFile,
  private val path: String,
) : FakeVirtualFile(parent, UiUtils.getPresentablePath(path)) {
  override fun isValid(): Boolean = true

  override fun getChildren(): Array<VirtualFile> = emptyArray()

  override fun getPath(): String = path

  /**
   * Accepts every user-data replacement without storing anything and always reports success.
   */
  override fun <T : Any> replace(key: Key<T>, oldValue: T?, newValue: T?): Boolean = true
}
