/*
 * Emits one index definition for the generator's current locus. w is the leading keyword text and
 * b holds the already built column list. Inside a table body it writes w, an optional index name
 * and the columns. Inside a column definition it writes only w. Anywhere else it writes a separate
 * statement with create-or-replace and if-not-exists wording, followed by an indented "on table
 * (columns)" line and an optional where clause.
 */
package com.intellij.database.scripting

import com.intellij.database.model.ObjectKind

internal class CreateIndexProduceLambda(private val index: BaseCreatingGenerator.CreateIndex,
                                        private val w: String,
                                        private val b: StringBuilder,
                                        private val condition: String?) : () -> Unit {
  override fun invoke() {
    when (index.generator.locus) {
      ScriptLocus.IN_TABLE -> {
        val s = if (index.generator.getUseName(index.element)) {
          "$w ${index.element.name} ($b)"
        }
        else {
          "$w ($b)"
        }
        index.generator.builder.append(s)
      }
      ScriptLocus.IN_COLUMN -> {
        index.generator.builder.append("$w")
      }
    else -> {
          // If likeTable is null, tableName is null and is interpolated as such into the "on"
          // line.
          val tableName = index.element.likeTable?.let(index.generator::currentScopeName)
          val indexName = index.generator.currentScopeName(index.element)
          index.generator.builder.phrase(index.generator.createOrReplace(ObjectKind.INDEX), w,
                                         index.generator.ifNotExists(ObjectKind.INDEX), indexName)
          index.generator.builder.indent {
            index.generator.builder.phrase("on $tableName ($b)")
            // A null condition yields a null argument, so no "where" text is built.
            index.generator.builder.phrase(condition?.let { "where $it" })
          }
        }
    }
  }
}
