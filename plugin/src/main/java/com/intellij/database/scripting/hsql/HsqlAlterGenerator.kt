/*
 * Turns an element alteration into HSQLDB alter statements. createAlterProducer picks a producer
 * by the runtime type of the alteration's source element. Each producer writes its statements
 * inside coding blocks through the shared builder and naming. Most object renames go through
 * alterRename, which writes alter, a keyword, the old name and rename to the new name. Column
 * changes have their own alter table forms, and synonyms are dropped and created again.
 * getKindName supplies the keyword used for each object kind.
 */
package com.intellij.database.scripting.hsql

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.delta.ElementAlteration
import com.intellij.database.model.hsql.HsqlCheck
import com.intellij.database.model.hsql.HsqlDatabase
import com.intellij.database.model.hsql.HsqlDefType
import com.intellij.database.model.hsql.HsqlForeignKey
import com.intellij.database.model.hsql.HsqlIndex
import com.intellij.database.model.hsql.HsqlKey
import com.intellij.database.model.hsql.HsqlRoutine
import com.intellij.database.model.hsql.HsqlSchema
import com.intellij.database.model.hsql.HsqlSequence
import com.intellij.database.model.hsql.HsqlSynonym
import com.intellij.database.model.hsql.HsqlTable
import com.intellij.database.model.hsql.HsqlTableColumn
import com.intellij.database.model.hsql.HsqlView
import com.intellij.database.scripting.BaseAlterGenerator
import com.intellij.database.scripting.Operation
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

@Suppress("UnstableApiUsage")
open class HsqlAlterGenerator(context: ScriptingContext,
                              task: ScriptingTask,
                              protected override val creator: HsqlCreatingGenerator,
                              protected override val dropper: HsqlDropGenerator
) : BaseAlterGenerator(context, task) {

    /**
     * The first matching branch wins, and element types not listed here get the base generator's
     * producer.
     */
    override fun createAlterProducer(elements: ElementAlteration<*>): AlterProducer<*> {
        val element = elements.sourceElement
        return when {
            element is HsqlDatabase -> HsqlAlterDatabase(cast(elements, element))
            element is HsqlSchema -> HsqlAlterSchema(cast(elements, element))
            element is HsqlTable -> HsqlAlterTable(cast(elements, element))
            element is HsqlSequence -> HsqlAlterSequence(cast(elements, element))
            element is HsqlTableColumn -> HsqlAlterTableColumn(cast(elements, element))
            element is HsqlIndex -> HsqlAlterIndex(cast(elements, element))
            element is HsqlKey -> HsqlAlterKey(cast(elements, element))
            element is HsqlForeignKey -> HsqlAlterForeignKey(cast(elements, element))
            element is HsqlCheck -> HsqlAlterCheck(cast(elements, element))
            element is HsqlView -> HsqlAlterView(cast(elements, element))
            element is HsqlRoutine -> HsqlAlterRoutine(cast(elements, element))
            element is HsqlDefType -> HsqlAlterType(cast(elements, element))
            element is HsqlSynonym -> HsqlAlterSynonym(cast(elements, element))
            else -> super.createAlterProducer(elements)
        }
    }

    /**
     * HSQLDB calls a database a catalog and addresses keys, foreign keys and checks as
     * constraints. Schema, index, routine, column and table use the kind's own code(), and every
     * other kind yields null.
     */
    override fun getKindName(kind: ObjectKind): String? = with(kind) { when {
        this == ObjectKind.ALIAS_TYPE -> "type"
        this == ObjectKind.DATABASE -> "catalog"
        this == ObjectKind.FOREIGN_KEY || this == ObjectKind.KEY || this == ObjectKind.CHECK -> "constraint"
        this == ObjectKind.SCHEMA || this == ObjectKind.INDEX || this == ObjectKind.ROUTINE
          || this == ObjectKind.COLUMN || this == ObjectKind.TABLE -> code()
        else -> null
    } }

    /**
     * Database renames use the catalog keyword, the same one getKindName gives DATABASE.
     */
    private inner class HsqlAlterDatabase(elements: ElementAlteration<out HsqlDatabase>) : AlterDatabase<HsqlDatabase>(elements) {
        override fun produceRename() = alterRename(this, "catalog")
    }

    private inner class HsqlAlterSchema(elements: ElementAlteration<out HsqlSchema>) : AlterSchema<HsqlSchema>(elements) {
        override fun produceRename() = alterRename(this, "schema")
    }

    private inner class HsqlAlterTable(elements: ElementAlteration<out HsqlTable>) : AlterTable<HsqlTable>(elements) {
        override fun produceRename() = alterRename(this, "table")
    }

    private inner class HsqlAlterSequence(elements: ElementAlteration<out HsqlSequence>) : AlterSequence<HsqlSequence>(elements) {
        override fun produceRename() = alterRename(this, "sequence")
    }

    /**
     * hasRename answers true whatever the alteration holds. The key, foreign key and check
     * producers below do the same, while the other producers keep the inherited answer.
     */
    private inner class HsqlAlterIndex(elements: ElementAlteration<out HsqlIndex>) : AlterIndex<HsqlIndex>(elements) {
        override fun hasRename(): Boolean = true
        override fun produceRename() = alterRename(this, "index")
    }

    private inner class HsqlAlterKey(elements: ElementAlteration<out HsqlKey>) : AlterKey<HsqlKey>(elements) {
        override fun hasRename(): Boolean = true
        override fun produceRename() = alterRename(this, "constraint")
    }

    private inner class HsqlAlterForeignKey(elements: ElementAlteration<out HsqlForeignKey>) : AlterForeignKey<HsqlForeignKey>(elements) {
        override fun hasRename(): Boolean = true
        override fun produceRename() = alterRename(this, "constraint")
    }

    private inner class HsqlAlterCheck(elements: ElementAlteration<out HsqlCheck>) : AlterCheck<HsqlCheck>(elements) {
        override fun hasRename(): Boolean = true
        override fun produceRename() = alterRename(this, "constraint")
    }

    private inner class HsqlAlterView(elements: ElementAlteration<out HsqlView>) : AlterView<HsqlView>(elements) {
        override fun produceRename() = alterRename(this, "view")
    }

    private inner class HsqlAlterRoutine(elements: ElementAlteration<out HsqlRoutine>) : AlterRoutine<HsqlRoutine>(elements) {
        override fun produceRename() = alterRename(this, "routine")
    }

    /**
     * Type and synonym producers extend AlterProducer directly rather than a kind-specific
     * producer.
     */
    private inner class HsqlAlterType(elements: ElementAlteration<out HsqlDefType>) : AlterProducer<HsqlDefType>(elements) {
        override fun produceRename() = alterRename(this, "type")
    }

    /**
     * An empty alteration registers nothing and returns null. Any other alteration is handed whole
     * to registerDropCreate under root.
     */
    private inner class HsqlAlterSynonym(elements: ElementAlteration<out HsqlSynonym>) : AlterProducer<HsqlSynonym>(elements) {
        // synonyms cannot be altered in place, so they are dropped and created again
        override fun register(root: Operation): Operation? = if (isEmpty()) null else registerDropCreate(root)
    }

    /**
     * Every statement here addresses the column through its owning table, named by
     * currentScopeName of the table.
     */
    inner class HsqlAlterTableColumn(elements: ElementAlteration<out HsqlTableColumn>) : AlterTableColumn<HsqlTableColumn>(elements) {
        /**
         * The old name comes from fromNameOpt and the new one from toName. For example, renaming A
         * to B in table T gives alter table T alter column A rename to B. A null toName writes ???
         * with an unknown name comment.
         */
        override fun produceRename() {
            coding {
                builder.words("alter table", currentScopeName(element.table, null), "alter column",
                              currentScopeName(element, fromNameOpt()), "rename to ")
                val name = toName()?.let { naming.nameToScript(it) }
                if (name == null) builder.append("???", eoln = true, comment = "unknown name")
                else builder.append(name, eoln = true)
            }
        }

        /**
         * The column is named by toName, not fromNameOpt, so the statement refers to the column by
         * its name after the alteration. The type text is the target data type's specification,
         * written as is.
         */
        override fun produceAlterType() {
            coding {
                builder.words("alter table", currentScopeName(element.table, null), "alter column",
                              naming.nameToScript(toName()), "set data type ")
                builder.append(to.dataType.specification, eoln = true)
            }
        }

        /**
         * Only the target state counts: isNotNull true writes set not null, and false writes set
         * null.
         */
        override fun produceAlterNullable() {
            coding {
                builder.words("alter table", currentScopeName(element.table, null), "alter column",
                              naming.nameToScript(toName()), "")
                builder.append(if (to.isNotNull) "set not null" else "set null", eoln = true)
            }
        }

        /**
         * A null target default writes drop default. Any other expression is inserted verbatim, so
         * 0 gives set default 0.
         */
        override fun produceAlterDefault() {
            coding {
                builder.words("alter table", currentScopeName(element.table, null), "alter column",
                              naming.nameToScript(toName()), "")
                val default = to.defaultExpression
                builder.append(if (default == null) "drop default" else "set default $default", eoln = true)
            }
        }
    }

    /**
     * type is the keyword, and the old name is resolved through currentScopeName with the
     * producer's fromNameOpt. For example, type sequence renaming S1 to S2 gives alter sequence S1
     * rename to S2. A null toName writes ??? with an unknown name comment.
     */
    private fun alterRename(producer: AlterProducer<*>, type: String) {
        coding {
            builder.words("alter", type, currentScopeName(producer.element, producer.fromNameOpt()), "rename to ")
            val name = producer.toName()?.let { naming.nameToScript(it) }
            if (name == null) builder.append("???", eoln = true, comment = "unknown name")
            else builder.append(name, eoln = true)
        }
    }
}
