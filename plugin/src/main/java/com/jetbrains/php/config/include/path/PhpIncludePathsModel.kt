/*
 * Holds pending edits to a project's PHP include and exclude paths as added and removed sets over
 * the paths stored in PhpIncludePathManager, so the effective sets are recomputed on each read.
 * basePath and externalIncludes are snapshots taken at construction and refreshed only by
 * updateBasePath, which recomputes basePath first because externalIncludes filters against it.
 */
package com.jetbrains.php.config.include.path

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.php.config.library.PhpIncludePathManager
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.invariantSeparatorsPathString

data class PhpIncludePathsModel(
  val project: Project,
  val addedIncludePaths: MutableSet<String> = mutableSetOf(),
  val removedIncludePaths: MutableSet<String> = mutableSetOf(),
  val addedExcludedPaths: MutableSet<String> = mutableSetOf(),
  val removedExcludedPaths: MutableSet<String> = mutableSetOf(),
) {
  var basePath: String? = computeBasePath()
    private set
  /**
   * Declared after basePath so that basePath is already set when this initializer reads it.
   */
  var externalIncludes: Set<String> = computeExternalIncludes()
    private set
  /**
   * A path that is both added and removed ends up left out, since removals are subtracted last.
   */
  val allIncludedPaths: Set<String>
    get() = (addedIncludePaths + PhpIncludePathManager.getInstance(project).includePath - removedIncludePaths).toSet()

  val allExcludedPaths: Set<String>
    get() = (addedExcludedPaths + PhpIncludePathManager.getInstance(project).excludePath - removedExcludedPaths).toSet()

  val invalidPaths: Set<String>
    get() = (allIncludedPaths + allExcludedPaths).filter { LocalFileSystem.getInstance().findFileByPath(it)?.isValid != true }.toSet()

  fun isUnderExcluded(path: String, strict: Boolean = false) = allExcludedPaths.any { FileUtil.isAncestor(it, path, strict) }

  fun isUnderIncluded(path: String, strict: Boolean = false) = allIncludedPaths.any { FileUtil.isAncestor(it, path, strict) }

  private fun computeExternalIncludes(): Set<String> {
    // Without a basePath every included path counts as external; basePath itself counts as
    // internal because the ancestor check is not strict.
    return allIncludedPaths
      .filter { basePath?.let { basePath -> !FileUtil.isAncestor(basePath, it, false) } ?: true }
      .toSet()
  }

  fun updateBasePath() {
    basePath = computeBasePath()
    externalIncludes = computeExternalIncludes()
  }

  // Common ancestor of all included paths that lie inside the project directory
  private fun computeBasePath(): String? {
    val projectDir = ProjectUtil.guessProjectDir(project)?.path
    // For /p/a/x and /p/a/y this reduces to /p/a; the project directory itself is skipped by the
    // strict check, and no match gives null.
    return allIncludedPaths
      .filter { projectDir != null && FileUtil.isAncestor(projectDir, it, true) }
      .map { Paths.get(it) }
      .reduceOrNull { p1, p2 -> FileUtil.findAncestor(p1, p2) ?: p1 }
      ?.invariantSeparatorsPathString
  }

  /**
   * Leaves basePath and externalIncludes unchanged until updateBasePath is called.
   */
  fun clear() {
    removedIncludePaths.clear()
    addedIncludePaths.clear()
    removedExcludedPaths.clear()
    addedExcludedPaths.clear()
  }
}
