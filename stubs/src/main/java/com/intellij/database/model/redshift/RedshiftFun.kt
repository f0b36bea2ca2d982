// Stand-in for the database plug-in's helpers over the Redshift model: sort keys and column encodings.
package com.intellij.database.model.redshift

/** An interleaved sort key is stored with negative sort key orders. */
fun RedshiftTable.hasInterleavedSortKey(): Boolean = columns.any { it.sortKeyOrder < 0 }

/** A column without an encoding of its own. */
fun RedshiftTableColumn.isDefaultEncoding(): Boolean = encoding == null || encoding.isEmpty()
