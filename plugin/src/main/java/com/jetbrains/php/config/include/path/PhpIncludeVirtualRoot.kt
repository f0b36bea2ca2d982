/*
 * Acts as the unnamed, read-only top of the include-path tree: it has no parent or content, does
 * nothing on refresh and always reports itself as a valid directory on the local file system. Its
 * children are computed fresh from the model on each call, from the file system roots that hold
 * included paths.
 */
package com.jetbrains.php.config.include.path

import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileSystem
import it.unimi.dsi.fastutil.bytes.ByteArrays
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.FileSystems

class PhpIncludeVirtualRoot(private val model: PhpIncludePathsModel) : VirtualFile() {

  override fun getName(): String {
    return ""
  }

  override fun getFileSystem(): VirtualFileSystem {
    return LocalFileSystem.getInstance()
  }

  override fun getPath(): String {
    return ""
  }

  override fun isWritable(): Boolean {
    return false
  }

  override fun isDirectory(): Boolean {
    return true
  }

  override fun isValid(): Boolean {
    return true
  }

  override fun getParent(): VirtualFile? {
    return null
  }

  override fun getChildren(): Array<VirtualFile> {
    // Each selected root is looked up with a VFS refresh and skipped if not found. The root node
    // itself is then dropped, and its collapsed children from PhpIncludeVirtualFile.getChildren
    // become the top-level entries. Example: with one include under /home, the result is what the
    // wrapped "/" lists.
    val includedPaths = this.model.allIncludedPaths
    // Show the children of every file system root that contains at least one included path
    return FileSystems
      .getDefault()
      .rootDirectories
      .filter {
        includedPaths.any { includedPath ->
          val rootPath = it.toAbsolutePath().toString()
          // Non-strict ancestry, so an included path that is itself a root also selects that root.
          FileUtil.isAncestor(rootPath, includedPath, false)
        }
      }
      .mapNotNull { VfsUtil.findFile(it, true) }
      .map { PhpIncludeVirtualFile(it, this.model) }
      .flatMap { it.children.toList() }
      .toTypedArray()
  }

  override fun contentsToByteArray(): ByteArray {
    // Content, length and timestamp are empty or zero, and the streams read nothing and discard
    // writes.
    return ByteArrays.EMPTY_ARRAY
  }

  override fun getTimeStamp(): Long {
    return 0
  }

  override fun getLength(): Long {
    return 0
  }

  override fun refresh(asynchronous: Boolean, recursive: Boolean, postRunnable: Runnable?) {

  }

  override fun getInputStream(): InputStream {
    return InputStream.nullInputStream()
  }

  override fun getOutputStream(requestor: Any?, newModificationStamp: Long, newTimeStamp: Long): OutputStream {
    return OutputStream.nullOutputStream()
  }
}
