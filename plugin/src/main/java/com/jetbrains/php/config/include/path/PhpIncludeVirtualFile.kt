/*
 * Presents a local file as a node of the include-path tree by wrapping a VirtualFile: content,
 * streams, flags and refresh go straight to the delegate, while name and children depend on the
 * shared PhpIncludePathsModel. Parents and children are wrapped again with the same model, so
 * walks stay in this view. Directories above the base path or an external include skip their
 * intermediate levels. Nodes matching the first file system root also list the model's invalid
 * paths.
 */
package com.jetbrains.php.config.include.path

import com.intellij.openapi.ui.UiUtils
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.FileSystems

class PhpIncludeVirtualFile(
  private val delegate: VirtualFile,
  private val model: PhpIncludePathsModel
) : VirtualFile() {

  /**
   * The base path and external includes show their whole presentable path, so a collapsed child
   * such as /home/u/proj reads as a full location rather than just proj.
   */
  override fun getName(): String = when (path) {
    this.model.basePath, in this.model.externalIncludes -> UiUtils.getPresentablePath(path)
    else -> delegate.name
  }

  override fun getFileSystem(): VirtualFileSystem {
    return delegate.fileSystem
  }

  override fun getPath(): String {
    return delegate.path
  }

  override fun isWritable(): Boolean {
    return delegate.isWritable
  }

  override fun isDirectory(): Boolean {
    return delegate.isDirectory
  }

  override fun isValid(): Boolean {
    return delegate.isValid
  }

  override fun getParent(): VirtualFile? {
    return delegate.parent?.let { PhpIncludeVirtualFile(it, model) }
  }

  override fun getChildren(): Array<VirtualFile> {
    // Invalid include paths are listed only under the lexicographically first file system root
    val rootPath = FileSystems.getDefault()
      .getRootDirectories()
      .map { it.toString() }
      .minOf { it }

    val invalidChildren = when {
      // contains is a substring test on the root's text, so with the single root "/" the wrapper
      // whose path is "/" gets the invalid entries, placed before the real children.
      rootPath.contains(this.path) -> this.model.invalidPaths.map { InvalidVirtualFile(this, it) }
      else -> emptyList()
    }
    val children = wrappedChildren().toTypedArray()

    return arrayOf(*invalidChildren.toTypedArray(), *children)
  }

  private fun wrappedChildren(): Collection<PhpIncludeVirtualFile> {
    val basePath = this.model.basePath

    // Inside the base path, or with no base path at all, children are listed as they are.
    if (basePath == null || FileUtil.isAncestor(basePath, this.delegate.path, false)) {
      return this.delegate.children.map { PhpIncludeVirtualFile(it, this.model) }
    }

    if (!isPartOfJoinedNode(this.delegate.path, true)) {
      return this.delegate.children.map { PhpIncludeVirtualFile(it, this.model) }
    }

    // Collapse intermediate directories: only the base path and external includes become direct children
    val result = mutableListOf<PhpIncludeVirtualFile>()

    // Example: with base /home/u/proj and this node /home, the walk enters /home/u and then
    // /home/u/proj, and only /home/u/proj is returned; returning true keeps the walk going after a
    // match.
    VfsUtilCore.iterateChildrenRecursively(
      this.delegate,
      { isPartOfJoinedNode(it.path, false) },
      {
        if (basePath == it.path || it.path in this.model.externalIncludes) {
          result.add(PhpIncludeVirtualFile(it, this.model))
        }

        true
      })

    return result
  }

  // True if the path is an ancestor of the base path or of any external include
  private fun isPartOfJoinedNode(path: String, isStrict: Boolean): Boolean {
    val basePath = this.model.basePath

    // Without a base path nothing counts as joined, even when external includes are set.
    if (basePath == null) {
      return false
    }

    if (FileUtil.isAncestor(path, basePath, isStrict)) {
      return true
    }

    return this.model.externalIncludes.any { FileUtil.isAncestor(path, it, isStrict) }
  }

  override fun contentsToByteArray(): ByteArray {
    return this.delegate.contentsToByteArray()
  }

  override fun getTimeStamp(): Long {
    return this.delegate.timeStamp
  }

  override fun getLength(): Long {
    return this.delegate.length
  }

  override fun refresh(asynchronous: Boolean, recursive: Boolean, postRunnable: Runnable?) {
    return this.delegate.refresh(asynchronous, recursive, postRunnable)
  }

  override fun getInputStream(): InputStream {
    return this.delegate.inputStream
  }

  override fun getOutputStream(requestor: Any?, newModificationStamp: Long, newTimeStamp: Long): OutputStream {
    return this.delegate.getOutputStream(requestor, newModificationStamp, newTimeStamp)
  }
}
