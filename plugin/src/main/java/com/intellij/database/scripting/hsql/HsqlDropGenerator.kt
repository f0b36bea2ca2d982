/*
 * Writes one HSQLDB drop statement for each model element. createDropProducer chooses a producer
 * by the element's runtime type and falls back to the base generator. Each producer's produce
 * writes a single line through builder inside coding. Schemas are dropped with cascade, and
 * columns and constraints through alter table on their owning table. Other objects use drop, their
 * keyword and the name from currentScopeName.
 */
package com.intellij.database.scripting.hsql

import com.intellij.database.model.basic.BasicElement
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
import com.intellij.database.model.hsql.HsqlTrigger
import com.intellij.database.model.hsql.HsqlView
import com.intellij.database.scripting.BaseDropGenerator
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask

@Suppress("UnstableApiUsage")
class HsqlDropGenerator(context: ScriptingContext, task: ScriptingTask) : BaseDropGenerator(context, task) {

    /**
     * The first matching branch wins, and element types not listed here get the base generator's
     * producer.
     */
    override fun createDropProducer(element: BasicElement): DropProducer<*> {
        return when {
            element is HsqlSchema -> HsqlDropSchema(element)
            element is HsqlTable -> HsqlDropTable(element)
            element is HsqlTableColumn -> HsqlDropTableColumn(element)
            element is HsqlKey -> HsqlDropKey(element)
            element is HsqlForeignKey -> HsqlDropForeignKey(element)
            element is HsqlIndex -> HsqlDropIndex(element)
            element is HsqlSequence -> HsqlDropSequence(element)
            element is HsqlTrigger -> HsqlDropTrigger(element)
            element is HsqlView -> HsqlDropView(element)
            element is HsqlRoutine -> HsqlDropRoutine(element)
            element is HsqlSynonym -> HsqlDropSynonym(element)
            element is HsqlDefType -> HsqlDropDefType(element)
            else -> super.createDropProducer(element)
        }
    }

    /**
     * With cascade the drop also removes the objects the schema contains, rather than refusing a
     * schema that is not empty.
     */
    inner class HsqlDropSchema(element: HsqlSchema) : DropProducer<HsqlSchema>(element) {
        override fun produce() {
            coding {
                builder.append("drop schema ${currentScopeName(element, null)} cascade", eoln = true)
            }
        }
    }

    /**
     * No cascade or restrict clause is written, so the database's default handling of dependent
     * objects applies.
     */
    inner class HsqlDropTable(element: HsqlTable) : DropProducer<HsqlTable>(element) {
        override fun produce() {
            coding {
                builder.append("drop table ${currentScopeName(element, null)}", eoln = true)
            }
        }
    }

    /**
     * The table part is qualified by currentScopeName, while the column part is the bare name
     * passed through nameToScript. For example, this gives alter table T drop column C.
     */
    inner class HsqlDropTableColumn(element: HsqlTableColumn) : DropProducer<HsqlTableColumn>(element) {
        override fun produce() {
            coding {
                builder.append("alter table ${currentScopeName(element.table, null)} drop column ${naming.nameToScript(element.name)}", eoln = true)
            }
        }
    }

    /**
     * Keys are removed as named constraints of their table, using the element's own name without a
     * qualifier.
     */
    inner class HsqlDropKey(element: HsqlKey) : DropProducer<HsqlKey>(element) {
        override fun produce() {
            coding {
                builder.append("alter table ${currentScopeName(element.table, null)} drop constraint ${naming.nameToScript(element.name)}", eoln = true)
            }
        }
    }

    /**
     * This is written exactly like the key drop, since foreign keys are also constraints addressed
     * through their table.
     */
    inner class HsqlDropForeignKey(element: HsqlForeignKey) : DropProducer<HsqlForeignKey>(element) {
        override fun produce() {
            coding {
                builder.append("alter table ${currentScopeName(element.table, null)} drop constraint ${naming.nameToScript(element.name)}", eoln = true)
            }
        }
    }

    /**
     * Unlike constraints, the index is named directly through currentScopeName of the index, not
     * through its table.
     */
    inner class HsqlDropIndex(element: HsqlIndex) : DropProducer<HsqlIndex>(element) {
        override fun produce() {
            coding {
                builder.append("drop index ${currentScopeName(element, null)}", eoln = true)
            }
        }
    }

    inner class HsqlDropSequence(element: HsqlSequence) : DropProducer<HsqlSequence>(element) {
        override fun produce() {
            coding {
                builder.append("drop sequence ${currentScopeName(element, null)}", eoln = true)
            }
        }
    }

    /**
     * The trigger, view, routine, synonym and type producers all use the same single line form,
     * drop, then the keyword and the name, and differ only in the keyword.
     */
    inner class HsqlDropTrigger(element: HsqlTrigger) : DropProducer<HsqlTrigger>(element) {
        override fun produce() {
            coding {
                builder.append("drop trigger ${currentScopeName(element, null)}", eoln = true)
            }
        }
    }

    inner class HsqlDropView(element: HsqlView) : DropProducer<HsqlView>(element) {
        override fun produce() {
            coding {
                builder.append("drop view ${currentScopeName(element, null)}", eoln = true)
            }
        }
    }

    inner class HsqlDropRoutine(element: HsqlRoutine) : DropProducer<HsqlRoutine>(element) {
        override fun produce() {
            coding {
                builder.append("drop routine ${currentScopeName(element, null)}", eoln = true)
            }
        }
    }

    inner class HsqlDropSynonym(element: HsqlSynonym) : DropProducer<HsqlSynonym>(element) {
        override fun produce() {
            coding {
                builder.append("drop synonym ${currentScopeName(element, null)}", eoln = true)
            }
        }
    }

    /**
     * Alias types are dropped with the type keyword, the same one getKindName gives ALIAS_TYPE in
     * the alter generator.
     */
    inner class HsqlDropDefType(element: HsqlDefType) : DropProducer<HsqlDefType>(element) {
        override fun produce() {
            coding {
                builder.append("drop type ${currentScopeName(element, null)}", eoln = true)
            }
        }
    }
}
