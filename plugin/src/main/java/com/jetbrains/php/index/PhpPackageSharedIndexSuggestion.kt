package com.jetbrains.php.index

import com.intellij.indexing.shared.download.SharedIndexSuggestion
import com.intellij.openapi.util.Version

/**
 * A prebuilt shared index of one Composer package: its lowercased name, the listed version (compact
 * form) and the position of that entry in [popularBigPackages].
 */
internal data class PhpPackageSharedIndexSuggestion(val name: String, val version: String, val index: Int) : SharedIndexSuggestion

/**
 * The Composer packages (lowercased name to version) for which prebuilt shared indexes are published.
 * That list is data that no file of the project holds, so it is left empty here: the suggester then
 * proposes nothing.
 */
internal val popularBigPackages: List<Pair<String, Version?>> = emptyList()
