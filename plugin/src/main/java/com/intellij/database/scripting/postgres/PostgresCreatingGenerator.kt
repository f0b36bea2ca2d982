/*
 * Generates PostgreSQL CREATE statements for model elements: createProducer picks a producer for
 * each element kind, and the remaining overrides adjust the base generator's hooks for views,
 * routines, sequences, tables and columns. Each producer's register links the elements it depends
 * on into the operation tree, and its produce writes SQL text through the shared builder inside a
 * coding block. Option lists hold "key=value" strings and are rendered as options (key 'value',
 * ...), either straight into the builder or as a string for table and column clauses.
 */
package com.intellij.database.scripting.postgres

import com.intellij.database.model.DataType
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.TrigTurn
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicLikeColumn
import com.intellij.database.model.basic.BasicSequence
import com.intellij.database.model.basic.BasicSourceAware
import com.intellij.database.model.basic.BasicTable
import com.intellij.database.model.basic.BasicTrigger
import com.intellij.database.model.postgres.PostgresCollation
import com.intellij.database.model.postgres.PostgresDefType
import com.intellij.database.model.postgres.PostgresDefTypeCheck
import com.intellij.database.model.postgres.PostgresForeignDataWrapper
import com.intellij.database.model.postgres.PostgresForeignServer
import com.intellij.database.model.postgres.PostgresForeignTable
import com.intellij.database.model.postgres.PostgresForeignTableColumn
import com.intellij.database.model.postgres.PostgresLocalTableColumn
import com.intellij.database.model.postgres.PostgresOperator
import com.intellij.database.model.postgres.PostgresRole
import com.intellij.database.model.postgres.PostgresRoutine
import com.intellij.database.model.postgres.PostgresSequence
import com.intellij.database.model.postgres.PostgresTable
import com.intellij.database.model.postgres.PostgresTableColumn
import com.intellij.database.model.postgres.PostgresTrigger
import com.intellij.database.model.postgres.PostgresUserMapping
import com.intellij.database.model.postgres.PostgresView
import com.intellij.database.model.postgres.ancestors
import com.intellij.database.model.postgres.costAsString
import com.intellij.database.model.postgres.getCallRoutine
import com.intellij.database.model.postgres.hasDefaultCacheSize
import com.intellij.database.model.postgres.hasDefaultType
import com.intellij.database.model.postgres.isCostDefined
import com.intellij.database.model.postgres.isRowsDefined
import com.intellij.database.model.postgres.rowsAsString
import com.intellij.database.model.postgresbase.PostgresBaseRoutine
import com.intellij.database.model.postgresbase.PostgresBaseView
import com.intellij.database.model.properties.CascadeRule
import com.intellij.database.model.properties.PostgresCheckOption
import com.intellij.database.model.properties.PostgresDataTypeSubKind
import com.intellij.database.model.properties.PostgresRoutineConcurrencyKind
import com.intellij.database.model.properties.PostgresVolatilityKind
import com.intellij.database.scripting.BaseCreatingGenerator
import com.intellij.database.scripting.HeaderFooter
import com.intellij.database.scripting.Operation
import com.intellij.database.scripting.ScriptCategory
import com.intellij.database.scripting.ScriptingContext
import com.intellij.database.scripting.ScriptingTask
import com.intellij.database.scripting.makeTriggerEventString

class PostgresCreatingGenerator(context: ScriptingContext, task: ScriptingTask) : PostgresBaseCreatingGenerator(context, task) {

  /**
   * The first matching branch wins, so the specific Postgres types are tested before the generic
   * BasicLikeColumn, BasicTrigger and BasicSequence checks. Any other element falls back to the
   * base producer.
   */
  override fun createProducer(element: BasicElement): CreateProducer<*> =
    when (element) {
      is PostgresRole -> PgCreateRole(element)
      is PostgresDefType -> PgCreateDefType(element)
      is PostgresOperator -> PgCreateOperator(element)
      is PostgresDefTypeCheck -> PgCreateDefTypeCheck(element)
      is PostgresCollation -> PgCreateCollation(element)
      is PostgresForeignDataWrapper -> PgCreateForeignDataWrapper(element)
      is PostgresForeignServer -> PgCreateForeignServer(element)
      is PostgresUserMapping -> PgCreateUserMapping(element)
      is BasicLikeColumn -> PgCreateLikeColumn(element)
      is BasicTrigger -> PgCreateTrigger(element)
      is BasicSequence -> PgCreateSequence(element)
      else -> super.createProducer(element)
    }

  override fun appendViewOptions(view: PostgresBaseView) {
    // Only PostgresView has a check option here, and NONE prints nothing; the enum name is
    // lowercased, so a value named LOCAL yields "with local check option".
    if (view is PostgresView && view.checkOption != PostgresCheckOption.NONE) {
      builder.ensureEoln().append("with ${view.checkOption.name.lowercase()} check option")
    }
  }

  /**
   * Each option is split at its first '=' only, so "host=a=b" becomes host 'a=b'. An option
   * without '=' gives a one-element split, so "foo" becomes foo 'foo'. Single quotes in the value
   * are doubled. An empty list writes nothing.
   */
  fun appendOptions(options: List<String>) {
    if (options.isEmpty()) {
      return
    }
    builder.indent {
      append("options (", space = false)
    }
    options.forEachIndexed { idx, opt ->
      val splitted = opt.split("=", limit = 2)
      builder.append(splitted.first(), space = false)
      builder.append(" ", space = false)
      builder.append("'${splitted.last().replace("'", "''")}'", space = false)
      if (idx != options.size - 1) {
        builder.append(", ", space = false)
      }
    }
    builder.append(")")
  }

  /**
   * Same rendering as appendOptions but returned as text with a leading newline when wrap is true,
   * or a space otherwise; an empty list returns an empty string, so callers can append the result
   * unconditionally.
   */
  private fun optionsToString(options: List<String>, wrap: Boolean): String = buildString {
    if (options.isEmpty()) return@buildString
    append(if (wrap) "\n" else " ")
    append("options (")
    options.forEachIndexed { idx, opt ->
      val splitted = opt.split("=", limit = 2)
      append(splitted.first())
      append(" ")
      append("'${splitted.last().replace("'", "''")}'")
      if (idx != options.size - 1) {
        append(", ")
      }
    }
    append(")")
  }

  /**
   * The !! relies on useSchemaName being true only for a non-null schema name; otherwise it
   * throws.
   */
  fun maybeQualified(schemaName: String?, name: String): String {
    var res = ""
    if (useSchemaName(schemaName)) {
      res += "${naming.nameToScript(schemaName!!)}."
    }
    res += naming.nameToScript(name)
    return res
  }

  /**
   * The cast throws for any routine that is not a PostgresRoutine. Each attribute is written on
   * its own indented line after the base attributes.
   */
  override fun appendRoutineAttributes(f: PostgresBaseRoutine) {
    super.appendRoutineAttributes(f)
    f as PostgresRoutine
    if (f.isLeakproof) {
      builder.indent {
        append("leakproof")
      }
    }
    if (f.isWindow) {
      builder.indent {
        append("window")
      }
    }
    if (f.isStrict) {
      builder.indent {
        append("strict")
      }
    }
    if (f.isSecurityDefiner) {
      builder.indent {
        append("security definer")
      }
    }
    val kind = f.concurrencyKind
    // A null kind and UNSAFE, PostgreSQL's default, are both left out.
    if (kind != null && kind != PostgresRoutineConcurrencyKind.UNSAFE) {
      builder.indent {
        append("parallel ${kind.modifier}")
      }
    }
    // An infinite cost or row count is written behind "--" (see floatAttributeName), which turns
    // the line into an SQL comment.
    if (f.isCostDefined) {
      builder.indent {
        append("${floatAttributeName(f.getCost(), "cost")} ${f.costAsString()}")
      }
    }
    if (f.isRowsDefined) {
      builder.indent {
        append("${floatAttributeName(f.getRows(), "rows")} ${f.rowsAsString()}")
      }
    }
    // Each configuration parameter becomes its own SET phrase.
    f.configurationParameters.forEach {
      builder.indent {
        phrase("SET", it)
      }
    }
  }

  private fun floatAttributeName(f: Float, s: String) = "${if (f.isInfinite()) "--" else ""}$s"

  override fun getVolatilityKind(f: PostgresBaseRoutine): String? {
    // VOLATILE is PostgreSQL's default, so it maps to null and nothing is written; any other kind
    // is lowercased, e.g. IMMUTABLE gives "immutable".
    return if (f.volatilityKind == PostgresVolatilityKind.VOLATILE) null else f.volatilityKind?.name?.lowercase()
  }

  override fun elementKindNameForCreate(element: BasicElement): String? {
    return if (element.kind == ObjectKind.FOREIGN_TABLE) "foreign table" else super.elementKindNameForCreate(element)
  }

  private inner class PgCreateLikeColumn(element: BasicLikeColumn) : CreateLikeColumn(element) {

    /**
     * For a local column backed by a named sequence, the sequence is found in the column's schema
     * by that name and prepared under this column's operation. A missing schema or an unknown name
     * adds nothing.
     */
    override fun register(root: Operation): Operation {
      return super.register(root).also { operation ->
        if (element is PostgresLocalTableColumn && element.sequenceName != null) {
          element.schema?.sequences?.get(element.sequenceName!!)?.let { prepareElement(it, operation, true) }
        }
      }
    }

    override fun produce() {
      // Inherited columns are skipped because the parent table already defines them.
      if (element is PostgresTableColumn && element.isInherited) return
      super.produce()
    }
  }

  private inner class PgCreateTrigger(element: BasicTrigger) : CreateTrigger(element) {

    override fun register(root: Operation): Operation {
      return super.register(root).also {
        // Outside the CREATE_DEFINITION category, the called routine is prepared under root rather
        // than under the trigger's own operation.
        if (element is PostgresTrigger) {
          val call = getCallRoutine(element)
          if (category != ScriptCategory.CREATE_DEFINITION && call != null) {
            prepareElement(call, root)
          }
        }
      }
    }

    /**
     * A trigger that is neither a PostgresTrigger nor BasicSourceAware produces no text.
     */
    override fun produce() {
      if (element is PostgresTrigger) {
        generatePostgresTrigger(element)
      }
      else if (element is BasicSourceAware) {
        generateUnspecificSourceAwareElement(element)
      }
    }
  }

  /**
   * Parameter order: "as <type>" comes first, then the base parameters, then cache and cycle. For
   * example, a non-default bigint sequence with cache 10 that cycles gives ["as bigint",
   * ...base..., "cache 10", "cycle"].
   */
  override fun gatherSequenceIdentityParameters(sequence: BasicSequence, parameters: MutableList<String>) {
    (sequence as? PostgresSequence)?.let {
      if (!it.hasDefaultType()) {
        parameters.add("as ${it.dataType}")
      }
    }
    super.gatherSequenceIdentityParameters(sequence, parameters)
    (sequence as? PostgresSequence)?.let {
      if (!it.hasDefaultCacheSize()) {
        parameters.add("cache ${it.cacheSize}")
      }
      if (it.isCycled) {
        parameters.add("cycle")
      }
    }
  }

  private inner class PgCreateSequence(element: BasicSequence) : CreateSequence(element) {

    override fun produce() {
      // A sequence owned by a column is not created separately, since the column's serial
      // specification from makeSerialColumnSpecification stands for it.
      if (element is PostgresSequence && element.isBelongsToColumn) {
        return
      }
      super.produce()
    }
  }

  /**
   * The footer is built from an inherits list, then, for a foreign table, the server and its
   * options on a following line. For example, parent p, server s and options ["a=1"] give
   * "inherits (p)\nserver s\noptions (a '1')". The base footer is replaced only when one of these
   * parts exists, and the header is always kept.
   */
  override fun makeTableHeaderFooter(table: BasicTable): HeaderFooter {
    var hf = super.makeTableHeaderFooter(table)
    var footer: String? = null
    if (table is PostgresTable) {
      if (table.ancestorIds.isNotEmpty()) {
        val ancestors = table.ancestors
        footer = "inherits (${ancestors.joinToString { currentScopeName(it) }})"
      }
      if (table is PostgresForeignTable) {
        if (footer != null) {
          footer += "\n"
        }
        footer = "${footer ?: ""}server ${table.server}${optionsToString(table.options, wrap = true)}"
      }
    }
    footer?.let {
      hf = HeaderFooter(hf.header, it)
    }
    return hf
  }

  /**
   * Local columns that name a sequence are written as serial types instead of the base column
   * specification.
   */
  override fun makeNormalColumnSpecification(column: BasicLikeColumn): String? {
    return if (column is PostgresLocalTableColumn && column.sequenceName != null) {
      makeSerialColumnSpecification(column)
    }
    else {
      super.makeNormalColumnSpecification(column)
    }
  }

  override fun generalColumnSpecification(column: BasicLikeColumn): String {
    // Foreign table columns get their options after the base specification, prefixed by a space,
    // e.g. " options (column_name 'x')"; all other columns get nothing extra.
    return super.generalColumnSpecification(column) + if (column is PostgresForeignTableColumn) {
      optionsToString(column.options, wrap = false)
    }
    else {
      ""
    }
  }

  /**
   * Only the type name prefix is checked: "smallint" gives smallserial, "bigint" gives bigserial,
   * and anything else gives serial. Of the column's other properties, only not null is carried
   * over.
   */
  private fun makeSerialColumnSpecification(column: PostgresTableColumn): String {
    val dt = column.dataType
    var specification = when {
                          dt.typeName.startsWith("small") -> "smallserial"
                          dt.typeName.startsWith("big") -> "bigserial"
                          else -> "serial"
                        } + (if (column.isNotNull) " not null" else "")
    return specification
  }

  /**
   * Nothing is written when the trigger has no resolvable routine or no table.
   */
  private fun generatePostgresTrigger(trigger: PostgresTrigger) {
    val routine = getCallRoutine(trigger) ?: return
    val triggerName = currentScopeName(trigger)
    val tableName = currentScopeName(trigger.likeTable ?: return)
    val routineName = currentScopeName(routine)
    coding {
      builder.phrase("create trigger", triggerName)
      builder.indent {
        append(makeTriggerEventString(trigger))
        append("on $tableName")
        // Row-level turns add "for each row"; every other turn omits the clause and so stays
        // statement-level. The routine is always called with an empty argument list.
        when (trigger.turn) {
          TrigTurn.BEFORE_ROW, TrigTurn.AFTER_ROW, TrigTurn.INSTEAD_OF -> {
            append("for each row")
          }
          else -> {}
        }
        append("execute procedure $routineName()")
      }
    }
  }

  private inner class PgCreateRole(element: PostgresRole) : CreateProducer<PostgresRole>(element) {
    override fun produce() {
      coding {
        builder.phrase("create role", currentScopeName(element))
      }
    }
  }

  private inner class PgCreateDefType(element: PostgresDefType) : CreateProducer<PostgresDefType>(element) {
    /**
     * The domain's checks are prepared under this type's operation, so they are handled as its
     * children.
     */
    override fun register(root: Operation): Operation {
      val operation = super.register(root)
      for (check in element.checks) {
        prepareElement(check, operation, true)
      }
      return operation
    }

    override fun produce() {
      when (element.subKind) {
        PostgresDataTypeSubKind.ENUM -> generateEnum()
        PostgresDataTypeSubKind.DOMAIN -> generateDomain()
        PostgresDataTypeSubKind.COMPOSITE -> generateComposite()
      }
    }

    private fun generateEnum() {
      val cmd = "create type ${currentScopeName(element)} as enum " +
                "(${element.labels.joinToString { "'${it.replace("'", "''")}'" }})"
      coding {
        builder.append(cmd)
      }
    }

    private fun generateDomain() {
      val cmd = "create domain ${currentScopeName(element)} as ${element.definition}${if (element.isNotNull) " not null" else ""}"
      coding {
        builder.append(cmd)
      }
    }

    /**
     * Composite types are written with an empty attribute list.
     */
    private fun generateComposite() {
      coding {
        builder.phrase("create type", currentScopeName(element))
        builder.indent {
          append("as ()")
        }
      }
    }
  }

  private inner class PgCreateOperator(element: PostgresOperator) : CreateProducer<PostgresOperator>(element) {
    override fun produce() {
      // Only the known parts are listed. The procedure name goes through nameToScript, but the
      // operator name is written as it stands.
      val props = ArrayList<String>(4)
      if (element.callRoutineName != null) props.add("procedure = ${naming.nameToScript(element.callRoutineName!!)}")
      if (element.leftType != DataType.UNKNOWN) props.add("leftarg = ${element.leftType.specification}")
      if (element.rightType != DataType.UNKNOWN) props.add("rightarg = ${element.rightType.specification}")
      val attributes = props.joinToString(", ")
      val cmd = "create operator ${element.name} ($attributes)"
      coding {
        builder.append(cmd)
      }
    }
  }

  private inner class PgCreateDefTypeCheck(element: PostgresDefTypeCheck) : CreateProducer<PostgresDefTypeCheck>(element) {
    override fun produce() {
      val name = element.naturalName?.let { naming.nameToScript(it) }
      // A check without a predicate writes nothing; the constraint name is added only when the
      // check has a natural name.
      val pred = element.predicate ?: return
      val txt = "${if (name != null) "constraint $name " else ""}check $pred"
      coding {
        builder.append(txt)
      }
    }
  }

  private inner class PgCreateCollation(element: PostgresCollation) : CreateProducer<PostgresCollation>(element) {
    override fun produce() {
      // Both locale values must be present or nothing is written. Equal values collapse into a
      // single locale clause, e.g. 'C' and 'C' give (locale = 'C').
      val ctype = element.cType ?: return
      val collate = element.collate ?: return
      val useLocale = ctype == collate
      coding {
        builder.phrase("create collation", currentScopeName(element))
        builder.indent {
          append(if (useLocale) "(locale = '$ctype')" else "(lc_collate = '$collate', lc_ctype = '$ctype')")
        }
      }
    }
  }

  private inner class PgCreateForeignDataWrapper(element: PostgresForeignDataWrapper) :
    CreateProducer<PostgresForeignDataWrapper>(element) {
    override fun produce() {
      coding {
        builder.phrase("create foreign data wrapper", currentScopeName(element))
        // The wrapper name and its options are written in one coding block, so both form a single
        // statement.
        appendOptions(element.options)
      }
    }
  }

  private inner class PgCreateForeignServer(element: PostgresForeignServer) :
    CreateProducer<PostgresForeignServer>(element) {
    override fun produce() {
      coding {
        builder.phrase("create server", currentScopeName(element))
        appendOptions(element.options)
      }
    }
  }

  private inner class PgCreateUserMapping(element: PostgresUserMapping) :
    CreateProducer<PostgresUserMapping>(element) {
    override fun produce() {
      coding {
        // The mapping is written with the element's scoped name, followed by its options.
        builder.phrase("create user mapping for", currentScopeName(element))
        appendOptions(element.options)
      }
    }
  }

  /**
   * Both null and no_action yield null, so no keyword is written; any other rule gives its
   * keyWord.
   */
  override fun makeCascadeRuleKeyword(rule: CascadeRule?): String? =
    rule?.takeIf { it != CascadeRule.no_action }?.keyWord
}
