package com.intellij.database.scripting.oracle

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicSchema
import com.intellij.database.scripting.CompositeText

/*
 * The Oracle create statements the creating generator writes inside its coding blocks.
 */

/** A synonym of the PUBLIC schema, visible to every user. */
fun isPublicSynonym(synonym: BasicElement): Boolean =
  generateSequence(synonym.parent) { it.parent }.filterIsInstance<BasicSchema>().firstOrNull()?.name.equals("PUBLIC", ignoreCase = true)

fun OraCreatingGenerator.clusterProduce(name: String) {
  builder.append("create cluster $name")
}

fun OraCreatingGenerator.clusterIndexProduce(indexName: String, clusterName: String) {
  builder.append("create index $indexName on cluster $clusterName")
}

fun OraCreatingGenerator.collectionTypeProduce(statement: String) {
  builder.append(statement)
}

fun OraCreatingGenerator.matLogProduce(masterName: String, withOptions: String?) {
  builder.phrase("create materialized view log on", naming.nameToScript(masterName), withOptions?.let { "with $it" })
}

fun OraCreatingGenerator.matViewProduce(name: String, query: CompositeText.Fragment) {
  builder.phrase("create materialized view", name, "as")
  builder.append(query)
}

fun OraCreatingGenerator.viewProduce(name: String, query: CompositeText.Fragment) {
  builder.phrase(createOrReplace(ObjectKind.VIEW), "view", name, "as")
  builder.append(query)
}

fun OraCreatingGenerator.publicSynonymProduce(name: String, target: String?) {
  builder.append("create public synonym $name for " + (target ?: "???"))
}

/** The trigger's source text starts after "create [or replace]": "trigger name before insert on t ...". */
fun OraCreatingGenerator.triggerProduce(triggerName: String, tableName: String?, text: String) {
  builder.append(createOrReplace(ObjectKind.TRIGGER) + " " + text.trimStart())
}
