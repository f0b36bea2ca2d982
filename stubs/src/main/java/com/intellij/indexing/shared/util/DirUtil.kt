// Stand-in for the shared-indexes util recreateDir: an emptied folder.
package com.intellij.indexing.shared.util

import java.nio.file.Files
import java.nio.file.Path

/** Deletes the folder with its contents, makes it again, and gives it back. */
fun Path.recreateDir(): Path {
  if (Files.exists(this)) toFile().deleteRecursively()
  return Files.createDirectories(this)
}
