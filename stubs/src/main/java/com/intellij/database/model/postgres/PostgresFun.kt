// Stand-in for the database plug-in's helpers over the PostgreSQL model: routine costs, sequence defaults, table ancestors.
package com.intellij.database.model.postgres

import com.intellij.database.model.basic.BasicRoutine
import com.intellij.database.model.basic.BasicSchema

/** A cost other than the server's default (100 for most routines). */
val PostgresRoutine.isCostDefined: Boolean get() = cost != 100f && cost != 0f

/** An estimated row count other than the default (1000 for set-returning routines, else none). */
val PostgresRoutine.isRowsDefined: Boolean get() = rows != 0f && rows != 1000f

fun PostgresRoutine.costAsString(): String = numberText(cost)

fun PostgresRoutine.rowsAsString(): String = numberText(rows)

private fun numberText(f: Float): String = if (f == f.toLong().toFloat()) f.toLong().toString() else f.toString()

/** Whether the sequence has the default type (bigint). */
fun PostgresSequence.hasDefaultType(): Boolean = dataType == null || dataType.typeName == "bigint"

/** Whether the sequence caches the default number of values (1). */
fun PostgresSequence.hasDefaultCacheSize(): Boolean = cacheSize <= 1

/** The tables this one inherits from, found by their ids in the same model. */
val PostgresTable.ancestors: List<PostgresTable>
  get() {
    val ids = ancestorIds
    if (ids.isEmpty()) return emptyList()
    return model.traverser(false).filter(PostgresTable::class.java).filter { t -> t.identity() in ids.map { it.toString() } }.toList()
  }

/** The routine the trigger calls, found by name in the trigger's schema. */
fun getCallRoutine(trigger: PostgresTrigger): BasicRoutine? {
  val name = trigger.callRoutineName ?: return null
  val schema = generateSequence(trigger.parent) { it.parent }.firstOrNull { it is BasicSchema } ?: return null
  return schema.children.filter(BasicRoutine::class.java).find { it.name == name }
}
