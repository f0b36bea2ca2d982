/*
 * An index chunk with a single file iterator. The roots are chosen each time the iterator runs. In
 * stubs mode it uses the project's runtime library roots before filtering. Otherwise it uses the
 * given roots plus every phar root found inside them. getOrigin and getRootUrls throw, so this
 * iterator works only through iterateFiles and its progress texts.
 */
package com.jetbrains.php.index

import com.intellij.indexing.shared.generator.IndexChunk
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ContentIterator
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileFilter
import com.intellij.util.indexing.IndexingBundle
import com.intellij.util.indexing.roots.IndexableFilesDeduplicateFilter
import com.intellij.util.indexing.roots.IndexableFilesIterationMethods
import com.intellij.util.indexing.roots.IndexableFilesIterator
import com.intellij.util.indexing.roots.kind.IndexableSetOrigin
import com.jetbrains.php.config.library.PhpRuntimeLibraryRootsProvider
import com.jetbrains.php.phar.PharFileSystem

internal class PhpPredefinedIndexChunk(packageName: String, val roots: Collection<VirtualFile>, val stubsMode: Boolean) : IndexChunk {
  /**
   * The package name is sanitized to make a valid file name. toString and the progress texts use
   * this sanitized form.
   */
  override val name: String = FileUtil.sanitizeFileName(packageName)
  override val kind: String = "php-predefined"

  override fun toString(): String {
    return "PhpStorm Predefined Index Chunk for $name"
  }

  override fun getRootIterators(): List<IndexableFilesIterator> {
    return listOf(object : IndexableFilesIterator {
      override fun getDebugName() = "php-predefined iterator"
      override fun getIndexingProgressText() = IndexingBundle.message("indexable.files.provider.indexing.named.provider", name)
      override fun getRootsScanningProgressText() = IndexingBundle.message("indexable.files.provider.scanning.files.contributor", name)
      override fun getOrigin(): IndexableSetOrigin = throw UnsupportedOperationException()
      override fun iterateFiles(project: Project, fileIterator: ContentIterator, fileFilter: VirtualFileFilter): Boolean {
        val rootsToIndex = if (stubsMode) {
          PhpRuntimeLibraryRootsProvider.getLibraryRootsBeforeFiltering(project)
        } else {
          // The phar roots are found again by a full walk of roots on every iterateFiles call.
          roots + findPharRoots()
        }
        return IndexableFilesIterationMethods.iterateRoots(project, rootsToIndex, fileIterator, fileFilter)
      }

      override fun getRootUrls(project: Project): Set<String> = throw UnsupportedOperationException()
    })
  }

  /**
   * Walks every file under each root and keeps the phar root PharFileSystem maps to that file. The
   * results go in a set, so a phar reached more than once is added once.
   */
  private fun findPharRoots(): Collection<VirtualFile> {
    // One filter is shared by all roots, so duplicates are caught across roots and not reset for
    // each root.
    val filter = IndexableFilesDeduplicateFilter.create()
    val res = mutableSetOf<VirtualFile>()
    val pharFileSystem = PharFileSystem.getInstance()
    for (root in roots) {
      VfsUtilCore.iterateChildrenRecursively(root, filter) { file ->
        val pharRoot = pharFileSystem.getRootByLocal(file)
        if (pharRoot != null) {
          res.add(pharRoot)
        }
        // Returning true keeps the walk going after every file, phar or not.
        true
      }
    }
    return res
  }
}
