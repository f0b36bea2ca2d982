@file:JvmName("PhpAcronymNamingInspectionKt")

package com.jetbrains.php.lang.inspections.per3

import com.intellij.util.text.NameUtilCore

/**
 * Returns the acronym-normalized form of [name], or `null` when no change is
 * needed.
 *
 * A word is treated as an acronym when it is all-uppercase and at least two
 * characters long; such words are reduced to their first letter uppercase and
 * the rest lowercase (`URL` -> `Url`). Names containing underscores and names
 * without any multi-character acronym return `null`.
 */
internal fun normalizeAcronyms(name: String): String? {
    // Names with underscores are not camel case; splitting such a name into
    // words and rejoining it would drop the underscores, so they are skipped.
    if ('_' in name) return null

    // With the name split into words, e.g. findByUserID gives find, By, User, ID; only ID changes,
    // giving findByUserId.
    val normalized = NameUtilCore.splitNameIntoWordList(name).joinToString("") { word ->
        if (word.length >= 2 && word.all { it.isUpperCase() })
            word[0] + word.substring(1).lowercase()
        else
            word
    }
    // Returning null when nothing changed keeps names like UserId from being reported.
    return if (normalized != name) normalized else null
}
