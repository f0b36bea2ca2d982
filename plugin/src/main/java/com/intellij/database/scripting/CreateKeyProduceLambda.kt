/*
 * Emits a key constraint whose keyword text is w, following the same three-locus layout as the
 * foreign key producer but with no reference and no cascade rules. Table items end with a comma.
 * Column definitions get only the keyword. Other loci get an "alter table" statement that adds the
 * key.
 */
package com.intellij.database.scripting

internal class CreateKeyProduceLambda(private val key: BaseCreatingGenerator.CreateKey, private val w: String) : () -> Unit {
  override operator fun invoke() {
    when (key.generator.locus) {
      ScriptLocus.IN_TABLE -> {
        key.generator.addInnerConstraintNameAndIndent(key.element)
        key.generator.builder.append(w + " (" + key.element.colNames.joinToString(transform = scrTransform(key.generator)) + ")")
        key.generator.generateDeferrability(key.element)
        key.generator.builder.addSuffixToTheLastLine(',')
      }
      ScriptLocus.IN_COLUMN -> {
        key.generator.addInnerConstraintNameAndIndent(key.element)
        key.generator.builder.append("$w")
        key.generator.generateDeferrability(key.element)
      }
    else -> {
          // The table name comes only from tableName via naming.nameToScript; a null tableName is
          // concatenated as "null".
          key.generator.builder.append("alter table " + key.element.tableName?.let { key.generator.naming.nameToScript(it) })
          key.generator.builder.indent()
          key.generator.addOuterConstraintNameAndIndent(key.element)
          // The "add " prefix is written only when getUseName is false for the key.
          val w1 = if (!key.generator.getUseName(key.element)) "add " else ""
          key.generator.builder.append(w1 + w + " (" + key.element.colNames.joinToString(transform = scrTransform(key.generator)) + ")")
          key.generator.generateDeferrability(key.element)
        }
    }
  }
}
