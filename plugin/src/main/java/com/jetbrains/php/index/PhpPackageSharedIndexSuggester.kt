/*
 * Suggests prebuilt indexes for the project's installed Composer packages, only when
 * PhpSharedIndexes.isEnabled. Each installed version is cut to major.minor and matched by
 * lowercased name against popularBigPackages. The highest listed version not above the installed
 * one wins. Suggestions are deduplicated and sorted by name.
 */
package com.jetbrains.php.index

import com.intellij.indexing.shared.download.SharedIndexSuggester
import com.intellij.indexing.shared.download.SharedIndexSuggestion
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Version
import com.jetbrains.php.composer.actions.update.ComposerInstalledPackagesService

internal class PhpPackageSharedIndexSuggester : SharedIndexSuggester {
  override fun suggestRequests(project: Project): List<SharedIndexSuggestion> {
    if (!PhpSharedIndexes.isEnabled) return emptyList()

    val packages = ComposerInstalledPackagesService.getAllInstalledPackages(project)
    return packages.asSequence()
      .mapNotNull { pkg ->
        val version = pkg.version().trimStart('v')
        // keep the major version and the minor version, if any
        val version2 = version.split('.').take(2).joinToString(".")
        // If the version parses to null, findExistingVersion returns null and the package gives no
        // suggestion.
        findExistingVersion(pkg.name().lowercase(), Version.parseVersion(version2))
      }
      .distinct()
      .sortedBy { it.name }
      .toList()
  }

  /**
   * Scans indices, not entries, so the matching position is passed into the suggestion. Example:
   * with entries 1.0, 2.0 and 3.0 for a name and version 2.5, the descending order is 3.0, 2.0,
   * 1.0, and the first one not above 2.5 is 2.0.
   */
  private fun findExistingVersion(name: String, version: Version?): PhpPackageSharedIndexSuggestion? {
    if (version == null) return null

    val found = popularBigPackages.indices.asSequence()
      .filter { i -> popularBigPackages[i].first == name }
      .sortedByDescending { i -> popularBigPackages[i].second }
      .firstOrNull { i -> popularBigPackages[i].second!! <= version }

    if (found != null) {
      val version1 = popularBigPackages[found].second!!
      // The suggestion carries the matched listed version in compact form, not the installed
      // version.
      val version2 = version1.toCompactString()
      return PhpPackageSharedIndexSuggestion(name, version2, found)
    }

    return null
  }
}
