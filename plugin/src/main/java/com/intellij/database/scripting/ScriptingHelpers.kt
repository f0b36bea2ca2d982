package com.intellij.database.scripting

import com.intellij.database.model.ObjectKind

/**
 * Default size and scale of a built-in type, as a dialect assumes when a script names the type alone.
 */
data class SizeAndScale(val size: Int, val scale: Int = 0)

object GenericScriptingHelper : ScriptingHelper()

object OraScriptingHelper : ScriptingHelper() {
  override val supportsCreateOrReplace: Set<ObjectKind> = setOf(ObjectKind.VIEW, ObjectKind.ROUTINE, ObjectKind.TRIGGER, ObjectKind.SYNONYM)
  override val defaultPrimitiveSizes: Map<String, SizeAndScale> = mapOf("number" to SizeAndScale(38), "char" to SizeAndScale(1))
}

object MsScriptingHelper : ScriptingHelper()

object SybaseScriptingHelper : ScriptingHelper()

object PostgresScriptingHelper : ScriptingHelper() {
  override val supportsCreateOrReplace: Set<ObjectKind> = setOf(ObjectKind.VIEW, ObjectKind.ROUTINE, ObjectKind.RULE)
  override val supportsCreateIfNotExists: Set<ObjectKind> = setOf(ObjectKind.TABLE, ObjectKind.INDEX, ObjectKind.SEQUENCE, ObjectKind.SCHEMA)
}

object RedshiftScriptingHelper : ScriptingHelper() {
  override val supportsCreateOrReplace: Set<ObjectKind> = setOf(ObjectKind.VIEW, ObjectKind.ROUTINE)
}

object MysqlScriptingHelper : ScriptingHelper() {
  override val supportsCreateIfNotExists: Set<ObjectKind> = setOf(ObjectKind.TABLE, ObjectKind.DATABASE)
  override val defaultPrimitiveSizes: Map<String, SizeAndScale> = mapOf("int" to SizeAndScale(11), "tinyint" to SizeAndScale(4), "bigint" to SizeAndScale(20))
}

object SqliteScriptingHelper : ScriptingHelper() {
  override val supportsCreateIfNotExists: Set<ObjectKind> = setOf(ObjectKind.TABLE, ObjectKind.INDEX, ObjectKind.VIEW, ObjectKind.TRIGGER)
}

object H2ScriptingHelper : ScriptingHelper() {
  override val supportsCreateIfNotExists: Set<ObjectKind> = setOf(ObjectKind.TABLE, ObjectKind.INDEX, ObjectKind.SEQUENCE, ObjectKind.SCHEMA)
}

object ExasolScriptingHelper : ScriptingHelper() {
  override val supportsCreateOrReplace: Set<ObjectKind> = setOf(ObjectKind.VIEW, ObjectKind.ROUTINE, ObjectKind.TABLE)
}

/**
 * Kinds sort in the order objects must be created, so containers come before what they hold.
 */
fun orderString(kind: ObjectKind): String = kind.ordinal.toString().padStart(2, '0')

/**
 * Positions are fixed-width so that their text sorts as their numbers do.
 */
fun Short.toFixedOrderString(): String = toInt().toString().padStart(5, '0')

/**
 * Ids have varying length: a length digit in front keeps the text order equal to the numeric order.
 */
fun Long.toOrderString(): String = toString().let { ('a' + it.length).toString() + it }
