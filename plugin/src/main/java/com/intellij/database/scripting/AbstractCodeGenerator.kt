package com.intellij.database.scripting

import com.intellij.database.dialects.KeywordHelper
import com.intellij.database.model.DataType
import com.intellij.database.model.basic.BasicColumniation
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicLikeTable
import com.intellij.database.model.basic.BasicNamedElement
import com.intellij.database.model.basic.BasicSchema
import org.jetbrains.dekaf.Mssql
import org.jetbrains.dekaf.Mysql
import org.jetbrains.dekaf.Postgres
import org.jetbrains.dekaf.Redshift
import org.jetbrains.dekaf.Sybase

/**
 * Base of the script generators. A generator first prepares a scenario, a tree of operations each with a producer
 * that writes its text; edge fixers mend dependencies the tree cannot hold; then the operations under the root are
 * written in an order that puts each after the operations it requires, one statement each, into the context's script.
 */
abstract class AbstractCodeGenerator(val context: ScriptingContext, val task: ScriptingTask) {
  val category: ScriptCategory get() = task.category
  val helper: ScriptingHelper = ScriptingHelper.get(context.getRdbms())
  val naming = Naming()
  val builder = CodeTextBuilder()
  val scenario = Scenario()
  var locus: ScriptLocus = ScriptLocus.OUTSIDE
    protected set
  private var current: Operation? = null

  /** The operation of one element, registered under the scenario root. */
  open fun makeOperation(element: BasicElement): Operation? = null

  /** Registers the operations of the task under the scenario root. */
  open fun prepareScenario() {}

  open fun getEdgeFixers(): List<EdgeFixer> = emptyList()

  /** Writes the whole script: each statement is added to the context's script. */
  fun generate(): List<CompositeText> {
    prepareScenario()
    fixEdges()
    for (op in order(scenario.root.nested.toList())) {
      produce(op)
    }
    return context.script
  }

  /** Writes one operation at the current locus; the text after it goes on at the indentation it began with. */
  fun produce(operation: Operation) {
    val outer = current
    val depth = builder.depth
    current = operation
    try {
      operation.producer?.produce()
    }
    finally {
      operation.produced = true
      current = outer
      if (builder.depth != depth) builder.depth = depth
    }
  }

  /**
   * Runs [action], which writes text. Outside a statement it makes one statement of what the action writes (a table's
   * statement gets its nested operations as its body). With [nested] the action writes at [locus] inside the current
   * statement and the nested operations of the current operation follow it there.
   */
  fun coding(locus: ScriptLocus? = null, nested: Boolean = false, action: () -> Unit) {
    val outer = this.locus
    val statement = !nested && outer == ScriptLocus.OUTSIDE
    this.locus = if (statement) ScriptLocus.IN_STATEMENT else locus ?: outer
    try {
      action()
      val op = current
      if (nested && op != null) {
        produceNested(op, false)
      }
      else if (statement && op != null && op.element() is BasicLikeTable && op.nested.any { !it.produced }) {
        builder.append("(")
        this.locus = ScriptLocus.IN_TABLE
        builder.indent { produceNested(op, true) }
        builder.removeSuffixFromTheLastLine(',')
        builder.append(")")
      }
    }
    finally {
      this.locus = outer
      if (statement) {
        val text = builder.take()
        if (text.isNotBlank()) context.script.add(statementText(text))
      }
    }
  }

  private fun produceNested(op: Operation, items: Boolean) {
    for (n in op.nested.toList()) {
      if (n.produced) continue
      produce(n)
      if (items) builder.addSuffixToTheLastLine(',')
    }
  }

  private fun statementText(text: String): CompositeText = object : CompositeText {
    private val fragments = listOf(CompositeText.Fragment(text, CompositeText.Kind.PLAIN_TEXT),
                                   CompositeText.Fragment(";", CompositeText.Kind.SQL_DELIMITER))

    override fun getFragments(): List<CompositeText.Fragment> = fragments
  }

  private fun fixEdges() {
    val fixers = getEdgeFixers()
    if (fixers.isEmpty()) return
    val root = scenario.root
    var changed = true
    var rounds = 0
    while (changed && rounds++ < 10) {
      changed = false
      val all = root.subtree().drop(1)
      for (op2 in all) {
        for (op1 in all) {
          if (op1 === op2 || !dependsOn(op2, op1)) continue
          for (fixer in fixers) {
            if (fixer.fix(root, op1, op2)) changed = true
          }
        }
      }
    }
  }

  private fun dependsOn(op: Operation, provider: Operation): Boolean =
    op.requirements.any { r -> r.effects.any { it in provider.effects } }

  /** The operations in their given order, except that an operation goes after those its subtree requires. */
  private fun order(ops: List<Operation>): List<Operation> {
    val trees = ops.associateWith { it.subtree() }
    val needs = ops.associateWith { op ->
      ops.filter { other ->
        other !== op && trees.getValue(op).any { a -> trees.getValue(other).any { b -> dependsOn(a, b) } }
      }
    }
    val result = ArrayList<Operation>()
    val left = ops.toMutableList()
    while (left.isNotEmpty()) {
      val next = left.firstOrNull { op -> needs.getValue(op).none { it in left } } ?: left.first()
      left.remove(next)
      result.add(next)
    }
    return result
  }

  fun requires(operation: Operation, requirement: Requirement) = operation.requires(requirement)

  fun provides(operation: Operation, vararg effects: Effect) = effects.forEach { operation.provides(it) }

  fun invoke(type: EffectType, subject: Any?): Effect = type(subject)

  fun matches(type: EffectType, subject: Any?): Requirement = Requirement(listOf(type(subject)))

  /** The state of each parent of the element, up to the root. */
  fun parents(type: EffectType, element: BasicElement?): Requirement =
    Requirement(generateSequence(element?.parent) { it.parent }.map { type(it) }.toList())

  /** The state of each child of the element. */
  fun children(type: EffectType, element: BasicElement?): Requirement =
    Requirement(element?.children?.map { type(it) }?.toList() ?: emptyList())

  fun renamed(element: BasicElement, to: BasicElement?, name: String?): Renamed = Renamed(element, to, name)

  /** The element's name as written here: qualified by its schema when that is not the current one. */
  fun currentScopeName(element: BasicElement, name: String? = null): String {
    val own = naming.nameToScript(name ?: element.name)
    val schema = generateSequence(element.parent) { it.parent }.firstOrNull { it is BasicSchema } as BasicSchema?
    return if (schema == null || schema == context.currentSchema || element is BasicSchema || !canQualify(element)) own
    else naming.nameToScript(schema.name) + "." + own
  }

  @JvmName("currentScopeNameOf")
  fun BasicElement.currentScopeName(name: String? = null): String = currentScopeName(this, name)

  val String.nameToScript: String get() = naming.nameToScript(this)

  @JvmName("nameToScriptOf")
  fun String.nameToScript(): String = naming.nameToScript(this)

  fun nameToScript(name: String?): String = naming.nameToScript(name)

  /** Whether a name in the schema must be qualified here: the schema is known and not the current one. */
  fun useSchemaName(schemaName: String?): Boolean = schemaName != null && schemaName != context.currentSchema?.name

  /** Whether the element's name may be qualified by its schema: an index's or constraint's name never is. */
  open fun canQualify(element: BasicElement): Boolean = element !is BasicColumniation

  /** Whether the element's name is written: a name the server made up is left out unless asked for. */
  fun getUseName(element: BasicNamedElement): Boolean =
    !element.isNameSurrogate || context.options[ScriptingOptionStatic.CONSIDER_SURROGATE_NAMES]

  /** Text as an SQL string literal. */
  fun getSqlString(text: String?): String? = text?.let { "'" + it.replace("'", "''") + "'" }

  fun script(type: DataType?): String = type?.let { helper.script(it, context.options) } ?: "???"

  /** The non-empty parts joined by spaces, or null when there are none. */
  fun phrase(vararg parts: String?): String? = parts.filterNotNull().filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { null }

  fun concatWithSpace(a: String?, b: String?): String? = phrase(a, b)

  /** Writes a line of code; nothing when it is null. */
  fun code(text: String?) {
    if (text != null) builder.append(text)
  }

  /** Text the script takes as it is (a module name, an argument); a placeholder when unknown. */
  fun script(text: String?): String = text ?: "???"

  fun scriptIdentifier(element: BasicElement): String = currentScopeName(element)

  /** Whether the statement goes on after its name; the plain generator always writes it whole. */
  open fun scriptIfNotExists(element: BasicElement): Boolean = true

  /** Column names as the script writes them, comma-separated. */
  fun getScr(names: Iterable<String>): String = names.joinToString { naming.nameToScript(it) }

  /** Words separated by spaces on the builder's open line. */
  fun words(builder: CodeTextBuilder, vararg words: String?) {
    builder.words(*words)
  }

  /** The restrict or cascade word of a drop; the plain generator writes neither. */
  open fun restrictCascade(): String? = null

  /** "if exists" when the options ask drops to be guarded. */
  fun ifExists(): String? = if (context.options[ScriptingOptionStatic.DROP_IF_EXISTS]) "if exists" else null

  /** Opens "alter table <name>" (under [name] when given); the line stays open for the action. */
  fun alterTable(table: BasicElement?, name: String? = null) {
    builder.append("alter table", eoln = false)
    if (table == null) builder.append("???", eoln = false, comment = "table is unknown")
    else builder.append(currentScopeName(table, name), eoln = false)
  }

  /**
   * Names as the script writes them: a name that is not a plain identifier in one case, or is a reserved word of the
   * database, is quoted (PostgreSQL and Redshift read an unquoted name in lower case, so there an upper-case letter
   * needs quotes too).
   */
  inner class Naming {
    private val keywords = when (context.getRdbms()) {
      Mysql.RDBMS -> KeywordHelper.MysqlKeywords()
      Postgres.RDBMS, Redshift.RDBMS -> KeywordHelper.PostgresKeywords()
      Mssql.RDBMS, Sybase.RDBMS -> KeywordHelper.MssqlKeywords()
      else -> null
    }

    fun nameToScript(name: String?): String {
      if (name == null) return "???"
      val folded = context.getRdbms() == Postgres.RDBMS || context.getRdbms() == Redshift.RDBMS
      if (PLAIN.matches(name) && (name == name.lowercase() || !folded && name == name.uppercase()) &&
          keywords?.isReservedKeyword(name) != true) return name
      return when (context.getRdbms()) {
        Mysql.RDBMS -> "`" + name.replace("`", "``") + "`"
        Mssql.RDBMS, Sybase.RDBMS -> "[" + name.replace("]", "]]") + "]"
        else -> "\"" + name.replace("\"", "\"\"") + "\""
      }
    }
  }

  /** Writes the text of one operation. */
  open inner class ElementProducer<T : BasicElement>(val type: OperationType, val element: T) {
    lateinit var operation: Operation

    open val generator: AbstractCodeGenerator get() = this@AbstractCodeGenerator

    val nestedOperations: List<Operation> get() = operation.nested

    open fun produce() {}

    open fun shortText(): String = type.name + " " + element.kind.code() + " " + (element.name ?: "")
  }

  companion object {
    private val PLAIN = Regex("[A-Za-z_][A-Za-z0-9_]*")
  }
}
