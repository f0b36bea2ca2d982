package com.intellij.database.scripting

/** The non-empty parts joined by spaces, or null when there are none. */
fun phrase(vararg parts: String?): String? = parts.filterNotNull().filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { null }

/** Writes a column name as the generator's script does, for joinToString. */
fun scrTransform(generator: AbstractCodeGenerator): (String) -> CharSequence = { generator.naming.nameToScript(it) }
