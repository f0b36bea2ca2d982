/*
 * Turns path strings into VirtualFiles for indexing. Paths that are not found are logged and
 * dropped. Archive files are swapped for their jar root, and an archive without a jar root is also
 * dropped, since mapNotNull discards the null.
 */
package com.jetbrains.php.index

import com.intellij.ide.highlighter.ArchiveFileType
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.vfs.JarFileSystem
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.warmup.util.ConsoleLog

internal fun List<String>.toFiles(): List<VirtualFile> = mapNotNull { rootPath ->
  val file = LocalFileSystem.getInstance().findFileByPath(rootPath)
  if (file == null) {
    ConsoleLog.warn("Root is not found: $rootPath")
  }
  if (file == null) {
    null
  }
  else {
    // An archive path such as /libs/a.zip is indexed through its jar root, not as a single file.
    // Any other file or directory is used as it stands.
    val root = if (FileTypeRegistry.getInstance().getFileTypeByFile(file) == ArchiveFileType.INSTANCE) {
      val archiveRoot = JarFileSystem.getInstance().getJarRootForLocalFile(file)
      if (archiveRoot == null) {
        ConsoleLog.warn("Archive root is not found: $rootPath")
      } else {
        ConsoleLog.info("Archive root is found: $archiveRoot")
      }
      archiveRoot
    }
    else {
      ConsoleLog.info("Root is found: $rootPath")
      file
    }
    root
  }
}
