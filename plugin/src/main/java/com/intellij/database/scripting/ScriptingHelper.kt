/*
 * Supplies dialect-specific rules for script generation: get picks one helper object per RDBMS,
 * and subclasses override the CREATE OR REPLACE and IF NOT EXISTS kinds, default type sizes and
 * null handling. Shared code builds dotted sort keys for model elements.
 */
package com.intellij.database.scripting

import com.intellij.database.model.DataType
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicArrangedElement
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicIdentifiedElement
import com.intellij.database.model.basic.BasicLikeColumn
import com.intellij.database.model.basic.BasicMajorObject
import com.intellij.database.model.basic.BasicNamedElement
import com.intellij.database.model.basic.BasicOverloadable
import org.jetbrains.dekaf.Exasol
import org.jetbrains.dekaf.H2db
import org.jetbrains.dekaf.Mssql
import org.jetbrains.dekaf.Mysql
import org.jetbrains.dekaf.Oracle
import org.jetbrains.dekaf.Postgres
import org.jetbrains.dekaf.Rdbms
import org.jetbrains.dekaf.Redshift
import org.jetbrains.dekaf.Sqlite
import org.jetbrains.dekaf.Sybase

sealed class ScriptingHelper {
  /**
   * Some RDBMSes support "CREATE [OR REPLACE]" option (e.g. Oracle, Teradata, Netezza, Postgres).
   * If an objKind is present in the set, the scripting for this kind of objects should use the above option,
   * otherwise scripting should use additional "DROP" statement.
   */
  open val supportsCreateOrReplace: Set<ObjectKind> = emptySet()
  open val supportsCreateIfNotExists: Set<ObjectKind> = emptySet()

  // TODO move somewhere away
  open fun isNullExplicit(column: BasicLikeColumn?): Boolean = false

  /**
   * Returns the type name, plus any suffix, only for a built-in type with no explicit size unit, a
   * known size, and a size and scale equal to the dialect default; otherwise it returns the full
   * specification.
   */
  open fun script(d: DataType, options: ScriptingOptions): String {
    val s: String? = if (!d.custom && !d.sizeUnitExplicit && d.size != -1) {
      val defaultSize = isDefaultSize(d)
      if (defaultSize) { if (d.suffix != null) d.typeName + " " + d.suffix else d.typeName } else null
    } else null
    return s ?: d.specification
  }

  open val defaultPrimitiveSizes: Map<String, SizeAndScale> = emptyMap()

  /**
   * A type name absent from the map never counts as default-sized.
   */
  protected open fun isDefaultSize(d: DataType): Boolean =
    defaultPrimitiveSizes[d.typeName]?.let { d.size == it.size && d.scale == it.scale } ?: false

  /**
   * Prepends each part while walking up parents and stops after the first major object, so an
   * element directly under a major object gives objectPart.elementPart.
   */
  fun getObjectPreliminaryOrder(element: BasicElement): String {
    val b = StringBuilder(60)
    var e: BasicElement? = element
    while (e != null) {
      if (b.isNotEmpty()) b.insert(0, '.')
      b.insert(0, getObjectPreliminaryOrderPart(e))
      if (e is BasicMajorObject<*>) {
        break
      }
      e = e.parent
    }
    return b.toString()
  }

  fun getObjectPreliminaryOrderPart(element: BasicElement): String {
    val kind = element.kind
    val kindOrder: String = orderString(kind)
    // The first matching interface picks the element part: arranged position, object id, overload
    // marker or real name, each followed by identity(); anything else gets a placeholder.
    val elementOrder = when {
      element is BasicArrangedElement -> "#${element.position.toFixedOrderString()}#${element.identity()}"
      element is BasicIdentifiedElement -> "${element.objectId.toOrderString()}#${element.identity()}"
      element is BasicOverloadable -> "?_${element.identity()}"
      element is BasicNamedElement -> {
        // A missing real name becomes a placeholder so the key still forms.
        val shortName = element.realName ?: "???"
        "?_$shortName#${element.identity()}"
      }
      else -> "?????"
    }
    return "${kindOrder}_$elementOrder"
  }

  companion object {
    /**
     * Each listed RDBMS maps to one shared helper object; any other uses GenericScriptingHelper.
     */
    fun get(rdbms: Rdbms): ScriptingHelper = when (rdbms) {
      Oracle.RDBMS -> OraScriptingHelper
      Mssql.RDBMS -> MsScriptingHelper
      Sybase.RDBMS -> SybaseScriptingHelper
      Postgres.RDBMS -> PostgresScriptingHelper
      Redshift.RDBMS -> RedshiftScriptingHelper
      Mysql.RDBMS -> MysqlScriptingHelper
      Sqlite.RDBMS -> SqliteScriptingHelper
      H2db.RDBMS -> H2ScriptingHelper
      Exasol.RDBMS -> ExasolScriptingHelper
      else -> GenericScriptingHelper
    }
  }
}
