package com.intellij.database.scripting.postgres

import com.intellij.database.model.postgresbase.PostgresBaseRoutine

/**
 * The argument list of a routine as its create statement writes it; empty when the model does not know it.
 */
fun argumentsDefinitionSafe(routine: PostgresBaseRoutine): String = routine.argumentsDefinition ?: ""

/**
 * Writes "create function name(arguments) returns results as $$ body $$ language l", then the routine attributes;
 * the body delimiter is one that does not occur in the body.
 */
fun PostgresBaseCreatingGenerator.produceCreateFunction(name: String, results: String?, arguments: String,
                                                       language: String?, text: String?) {
  builder.phrase(createOrReplace(com.intellij.database.model.ObjectKind.ROUTINE), "function", "$name($arguments)")
  builder.indent {
    phrase(results?.let { "returns $it" })
    val body = text ?: ""
    val d = thinkOutFunDelimiter(body)
    append("as $d")
    append(body)
    append(d)
    phrase(language?.let { "language $it" })
  }
}
