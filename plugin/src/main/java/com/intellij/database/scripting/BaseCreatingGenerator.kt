/*
 * Builds the operation tree for scripts that create database objects, and writes the SQL text for
 * each object kind. prepareScenario walks the task's elements. prepareElement reuses an operation
 * already stored in the shared prepared map, or asks createProducer for a producer and registers
 * it. Registration links each operation to a parent and states what must exist before it and what
 * it makes exist. Table, key and source-aware producers also prepare their children at
 * registration, so nesting follows table, column and constraint placement options. Later each
 * producer's produce writes text through coding blocks and the dialect hooks below.
 */
package com.intellij.database.scripting

import com.intellij.database.model.ModelFun
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.SequenceIdentity
import com.intellij.database.model.basic.BasicCheck
import com.intellij.database.model.basic.BasicConstraint
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicForeignKey
import com.intellij.database.model.basic.BasicIndex
import com.intellij.database.model.basic.BasicKey
import com.intellij.database.model.basic.BasicLikeColumn
import com.intellij.database.model.basic.BasicLikeTable
import com.intellij.database.model.basic.BasicMinorObject
import com.intellij.database.model.basic.BasicNamedElement
import com.intellij.database.model.basic.BasicSchemaObject
import com.intellij.database.model.basic.BasicSequence
import com.intellij.database.model.basic.BasicSourceAware
import com.intellij.database.model.basic.BasicSynonym
import com.intellij.database.model.basic.BasicTable
import com.intellij.database.model.basic.BasicTableColumn
import com.intellij.database.model.basic.BasicTableOrView
import com.intellij.database.model.basic.BasicTableOrViewColumn
import com.intellij.database.model.basic.BasicTrigger
import com.intellij.database.model.basic.BasicView
import com.intellij.database.model.properties.CascadeRule
import com.intellij.openapi.util.Condition
import com.intellij.util.containers.JBIterable
import java.math.BigInteger

open class BaseCreatingGenerator(context: ScriptingContext, task: ScriptingTask)
  : AbstractCodeGenerator(context, task) {

  /**
   * True only for the CREATE_DEFINITION category; in that mode CreateTable skips table children
   * whose kind is outside its allowed set.
   */
  protected val isExact = category == ScriptCategory.CREATE_DEFINITION
  /**
   * Maps each element to its single operation. Producers store themselves here at registration, so
   * a later prepareElement for the same element returns the existing operation instead of a
   * duplicate.
   */
  protected val prepared: HashMap<BasicElement, Operation> = HashMap<BasicElement, Operation>()

  override fun makeOperation(element: BasicElement): Operation =
    makeCreateOperation(element, scenario.root)

  override fun prepareScenario() {
    elements().forEach { element: BasicElement ->
      if (element is BasicTable && element.isSystem || element.isAutoCreated) return@forEach
      prepareElement(element, scenario.root)
    }
  }

  private fun elements() = ((task as? ScriptingSingleModelTask)?.elements ?: listOf())

  /**
   * Returns the stored operation when the element was already prepared; forceRoot then moves it
   * under root. Without forceRoot an existing operation keeps the parent it got first.
   */
  open fun prepareElement(element: BasicElement, root: Operation, forceRoot: Boolean = false): Operation? =
    prepared[element]?.also {
      if (forceRoot) it.parent =root
    } ?: makeCreateOperation(element, root)

  private fun makeCreateOperation(element: BasicElement, root: Operation) =
    createProducer(element).register(root)

  /**
   * Branch order matters for elements matching more than one type: the first match wins, and
   * anything unmatched becomes CreateOther, which cannot create.
   */
  open fun createProducer(element: BasicElement): CreateProducer<*> = when (element) {
    is BasicSequence -> CreateSequence(element)
    is BasicTable -> CreateTable(element)
    is BasicLikeColumn -> CreateLikeColumn(element)
    is BasicIndex -> CreateIndex(element)
    is BasicKey -> CreateKey(element)
    is BasicForeignKey -> CreateForeignKey(element)
    is BasicCheck -> CreateCheck(element)
    is BasicTrigger -> CreateTrigger(element)
    is BasicSourceAware -> CreateSourceAware(element)
    is BasicSynonym -> CreateSynonym(element)
    else -> CreateOther(element)
  }

  /**
   * Reports whether an element may be written at a locus, driven by the constraint-context option.
   * Example: with CONSTRAINT_AFTER_TABLE, a constraint fails at IN_COLUMN and passes at OUTSIDE.
   * Loci not listed always pass.
   */
  protected open fun canGenerateHere(locus: ScriptLocus, element: BasicElement?): Boolean {
    return when (locus!!) {
      // Columns always fit in a table body. A constraint fits only when the option's ordinal is at
      // or before CONSTRAINT_IN_TABLE in enum order.
      ScriptLocus.IN_TABLE ->
        return element is BasicTableOrViewColumn ||
               element is BasicConstraint &&
               context.options[ScriptingOptionStatic.SCRIPTING_CONSTRAINT_CONTEXT].ordinal <= ScriptingConstraintContext.CONSTRAINT_IN_TABLE.ordinal
      ScriptLocus.IN_COLUMN ->
        return element is BasicConstraint &&
               context.options[ScriptingOptionStatic.SCRIPTING_CONSTRAINT_CONTEXT] ==
               ScriptingConstraintContext.CONSTRAINT_IN_COLUMN
      // Non-constraints may always be written outside; constraints only when the option asks for
      // them after the table.
      ScriptLocus.OUTSIDE ->
        return element !is BasicConstraint ||
               context.options[ScriptingOptionStatic.SCRIPTING_CONSTRAINT_CONTEXT] ==
               ScriptingConstraintContext.CONSTRAINT_AFTER_TABLE
      else -> true
    }
  }

  protected fun canCreateInColumn(element: BasicElement) = canGenerateHere(ScriptLocus.IN_COLUMN, element)

  /**
   * Collects constraints of the column's table that cover exactly this one column and may be
   * written inline. A constraint on (a, b) is never returned for a. Gives an empty set when the
   * column has no table.
   */
  protected open fun getSingleColumnElements(column: BasicLikeColumn): Iterable<BasicElement> {
    return column.likeTable?.run {
      this.children
        .filter(BasicConstraint::class.java)
        .filter {
          canCreateInColumn(it) &&
          it.colNames.size == 1 && it.colNames.iterator().next() == column.name
        }
    } ?: setOf()
  }

  protected open fun canCreateIndexInCurrentContext(index: BasicIndex) =
    locus == ScriptLocus.IN_STATEMENT || locus == ScriptLocus.OUTSIDE

  /**
   * False only for a minor object that has a major object while the locus is before IN_TABLE.
   */
  protected open fun canGenerateElementRightNow(element: BasicElement): Boolean =
    !(element is BasicMinorObject && locus < ScriptLocus.IN_TABLE) ||
    element.majorObject == null

  open inner class CreateProducer<T : BasicElement>(element: T)
    : ElementProducer<T>(CREATE, element) {
    override val generator: BaseCreatingGenerator get() = this@BaseCreatingGenerator

    /**
     * The element goes into prepared before subclasses prepare children, so a child that reaches
     * this element again gets this operation back. The operation requires its parents and
     * predecessors to exist and provides this element's existence.
     */
    open fun register(root: Operation): Operation {
      return Operation(this).apply {
        parent = root
        prepared[element] = this
        requires(parents(EffectType.Existent, element))
        requires(EffectType.Existent.matches(element.predecessors))
        provides(EffectType.Existent(element))
      }
    }

    open fun canCreate(): Boolean = true

    open fun createVersion(): Int = 0
  }

  open inner class CreateSynonym(element: BasicSynonym) : CreateProducer<BasicSynonym>(element) {
    override fun produce() {
      val tgt = makeSynonymTargetSpec(element)
      val name = element.currentScopeName()
      coding {
        builder.append("create synonym $name for $tgt")
      }
    }

    /**
     * Prefers the resolved target's scope name. Otherwise it builds schema.object from the stored
     * names, or the bare object name without a schema. It returns null when no target name is
     * known.
     */
    protected open fun makeSynonymTargetSpec(synonym: BasicSynonym): String? {
      synonym.targetObject?.let { return it.currentScopeName() }
      return synonym.targetObjectName?.let { objectName ->
        synonym.targetSchemaName?.let { schemaName ->
          naming.nameToScript(schemaName) + "." + naming.nameToScript(objectName)
        } ?: naming.nameToScript(objectName)
      }
    }
  }

  open inner class CreateSourceAware(element: BasicSourceAware) : CreateProducer<BasicSourceAware>(element) {
    /**
     * Non-argument children are prepared under root, not under this operation, so they become
     * separate top-level statements.
     */
    override fun register(root: Operation) = super.register(root).apply {
      for (it in element.children) {
        if (it.kind != ObjectKind.ARGUMENT) {
          prepareElement(it, root)
        }
      }
    }

    override fun produce() {
      generateSourceAwareElement(this)
    }
  }

  open inner class CreateTrigger(element: BasicTrigger) : CreateProducer<BasicTrigger>(element) {
    override fun produce() {
      // The source-aware branch writes the stored source, then adds a separate disable statement
      // for a disabled trigger.
      if (element is BasicSourceAware) {
        generateSourceAwareElement(this as ElementProducer<BasicSourceAware>)
        if (element.isDisabled) {
          generateDisableTrigger(element)
        }
      }
      else {
        coding {
          builder.append("create trigger " + element.currentScopeName())
        }
      }
    }
  }

  open inner class CreateCheck(element: BasicCheck) : CreateProducer<BasicCheck>(element) {
    override fun produce() {
      val def = "check (" + element.predicate + ")"
      var w = ""
      coding {
        // Only a standalone check gets the add prefix, e.g. "add check (x > 0)". Inside a table or
        // column it is just "check (x > 0)".
        if (locus == ScriptLocus.OUTSIDE) w = "add "
        builder.append(w + def)
      }
    }
  }

  open inner class CreateForeignKey(element: BasicForeignKey) : CreateProducer<BasicForeignKey>(element) {
    override fun produce() {
      val reference = makeForeignKeyReference(element)
      coding(action = CreateForeignKeyProduceLambda(this, reference))
    }

    /**
     * The referenced table is schema-qualified when the FK has a referenced schema that differs
     * from its own schema or from the current schema. Example: FK in a, refSchema a, current
     * schema b gives "references a.t (id)". The column list is omitted when the FK targets a
     * primary key and the dialect allows it, giving "references a.t".
     */
    protected fun makeForeignKeyReference(fk: BasicForeignKey): String {
      val domSchemaName = ModelFun.getSchemaName(fk)
      val refSchemaName = fk.refSchemaName
      val toQualify = refSchemaName != null && (refSchemaName != domSchemaName || refSchemaName != context.currentSchema?.realName)
      val refTableScr = when(toQualify) {
        true -> refSchemaName?.let { naming.nameToScript(it) } + "." + fk.refTableName?.let { naming.nameToScript(it) }
        else -> fk.refTableName?.let { naming.nameToScript(it) }
      }
      var omitReferencedColumns = ModelFun.getRefToPrimaryKey(fk) && allowReferenceOnPrimaryKeyWithoutColumns()
      return "references " + refTableScr + (if (omitReferencedColumns) "" else " (" + fk.refColNames.joinToString { naming.nameToScript(it) } + ")")
    }
  }

  open inner class CreateKey(element: BasicKey) : CreateProducer<BasicKey>(element) {
    /**
     * An underlying index that is not explicit for the key is nested under the key's own
     * operation, so it travels with the key.
     */
    override fun register(root: Operation) = super.register(root).apply {
      element.underlyingIndex?.let {
        if (!isIndexExplicitFor(it, element)) {
          prepareElement(it, this@apply)
        }
      }
    }

    override fun produce() {
      val w = makeKeyWord(element)
      coding(action = CreateKeyProduceLambda(this, w))
    }
  }

  open inner class CreateIndex(element: BasicIndex): CreateProducer<BasicIndex>(element) {
    override fun produce() {
      val w = makeIndexWord(element)
      val condition = element.condition
      val b = StringBuilder()
      // Joins the scripted columns with ", ", e.g. "a asc, b desc".
      element.colNames.forEach {
        if (b.isNotEmpty()) {
          b.append(", ")
        }
        b.append(scriptIndexColumn(element, it))
      }
      coding(action = CreateIndexProduceLambda(this, w, b, condition))
    }
  }

  open inner class CreateLikeColumn(element: BasicLikeColumn) : CreateProducer<BasicLikeColumn>(element) {
    override fun produce() {
      // A null definition writes nothing for the column.
      val line = makeColumnDefinition(element) ?: return
      when (locus) {
        ScriptLocus.IN_TABLE -> {
          builder.append(line)
          // Runs an empty coding pass at IN_COLUMN right after the column line. The comma is added
          // afterwards so it lands on the last line written.
          coding(ScriptLocus.IN_COLUMN, true) {
          }
          builder.addSuffixToTheLastLine(',')
        }
        ScriptLocus.OUTSIDE -> {
          // Standalone columns are written only for real table columns with a table; other
          // like-columns produce nothing here.
          val column = element as? BasicTableColumn
          column?.table?.run {
            val tableName = currentScopeName()
            coding {
              builder.append("alter table $tableName add " + (if (appendColumnWord()) "column " else "") + line)
            }
            if (element.comment != null) generateColumnComment(element)
          }
        }
        else -> builder.phrase("Here should be column", line)
      }
    }

    /**
     * Dialects that need "add column" rather than "add" override this.
     */
    protected open fun appendColumnWord(): Boolean = false
  }

  protected open inner class CreateTable(element: BasicTable) : CreateProducer<BasicTable>(element) {
    /**
     * Kinds still prepared by register when the task is exact; other children are skipped in that
     * mode.
     */
    protected val tableElementsApplicableInExactTask = setOf(
      ObjectKind.COLUMN, ObjectKind.INDEX, ObjectKind.KEY, ObjectKind.FOREIGN_KEY, ObjectKind.CHECK
    )

    override fun register(root: Operation) = super.register(root).apply {
      // Runs before the other loops. Keys whose index is explicit get root-level operations here,
      // and the later key loop finds them in prepared and leaves them at root.
      for (key in element.keys) {
        if (isIndexExplicitFor(key.underlyingIndex, key)) {
          prepareElement(key, root)
        }
      }

      for (column in element.columns) {
        val colOperation = prepareElement(column, this@apply)
        colOperation?.let {
          // Single-column constraints nest under their column's operation, for inline writing.
          for (constraint in getSingleColumnElements(column)) {
            prepareElement(constraint, it)
          }
        }
      }

      for (key in element!!.keys) {
        prepareElement(key, this@apply)
      }

      for (child in element!!.children) {
        if (!tableElementsApplicableInExactTask.contains(child!!.kind) && isExact) {
          continue
        }
        // Children that fit inside the table body nest under the table. The rest become root-level
        // statements. Children already prepared above keep their first parent.
        if (canCreateInTable(child)) {
          prepareElement(child, this@apply)
        }
        else {
          prepareElement(child, root)
        }
      }
    }

    override fun produce() {
      generateTable(this)
    }

    protected open fun canCreateInTable(element: BasicElement): Boolean = canGenerateHere(ScriptLocus.IN_TABLE, element)
  }

  open inner class CreateSequence(element: BasicSequence) : CreateProducer<BasicSequence>(element) {
    override fun produce() {
      // Sequences with a surrogate name produce no statement.
      if (element is BasicNamedElement && element.isNameSurrogate) return
      val name = element.currentScopeName()
      val parameters = ArrayList<String>()
      parameters.apply { gatherSequenceIdentityParameters(element, this) }
      coding {
        builder.append((listOf("create sequence", name) + parameters).joinToString(" "))
      }
    }
  }

  protected open inner class CreateOther(element: BasicElement) : CreateProducer<BasicElement>(element) {
    override fun produce() {
      builder.appendErrorComment(
        "we don't know how to generate " + element.kind.code() + " " + (element.realName ?: "<with-no-name>") +
        " (class " + element.javaClass.simpleName + ") :(")
    }

    /**
     * Marks this producer as unable to create; produce only writes an error comment naming the
     * kind and class.
     */
    override fun canCreate(): Boolean {
      return false
    }
  }

  override fun getEdgeFixers(): List<EdgeFixer> {
    return CREATE_FIXERS
  }

  protected open fun generateTable(producer: ElementProducer<BasicTable>) {
    coding {
      val headerFooter = makeTableHeaderFooter(producer.element)
      builder.append(headerFooter.header)
      generateAdditionalTableItems(producer.element)
    }
    // Comments go after the statement and only when the table is written outside or as its own
    // statement.
    if (locus == ScriptLocus.OUTSIDE || locus == ScriptLocus.IN_STATEMENT) {
      generateTableOutsideStuff(producer.element)
    }
  }

  open fun generateAdditionalTableItems(table: BasicTable) {
    // do nothing
  }

  protected open fun generateTableOutsideStuff(table: BasicTable) {
    if (table.comment != null) {
      generateComment(table)
    }
    for (column in table.columns) {
      if (column.comment != null) {
        generateComment(column)
      }
    }
  }

  open fun makeTableHeaderFooter(table: BasicTable): HeaderFooter {
    val name = table.currentScopeName()
    val temporary = if (table.isTemporary) "temporary" else null
    // Absent words are passed as null, e.g. "create temporary table if not exists t". The footer
    // is always null here.
    val h = phrase(createOrReplace(table.kind), temporary, elementKindNameForCreate(table) ?: "table", ifNotExists(table.kind), name)
    return HeaderFooter(h, null)
  }

  protected open fun elementKindNameForCreate(element: BasicElement) =
    when (element.kind) {
      ObjectKind.TABLE -> "table"
      ObjectKind.SEQUENCE -> "sequence"
      else -> null
    }

  protected open fun shouldCollectColumnElements(): Boolean =
    context.options[ScriptingOptionStatic.SCRIPTING_CONSTRAINT_CONTEXT] == ScriptingConstraintContext.CONSTRAINT_IN_COLUMN
    && locus == ScriptLocus.IN_TABLE

  protected open fun makeColumnDefinition(column: BasicLikeColumn): String? {
    val name = naming.nameToScript(column.name)
    val specification = makeColumnSpecification(column)
    return concatWithSpace(name, specification)
  }

  /**
   * The computed form is used only for a table column that is computed and has a default
   * expression. Every other column gets the normal form.
   */
  open fun makeColumnSpecification(column: BasicLikeColumn): String? =
    if (column !is BasicTableColumn || !column.isComputed || column.defaultExpression == null)
      makeNormalColumnSpecification(column)
    else
      makeComputedColumnSpecification(column)

  /**
   * Example: data type integer, default 0, not null, not auto-increment gives "integer default 0
   * not null". Auto-increment columns get neither "not null" nor "null".
   */
  protected open fun makeNormalColumnSpecification(column: BasicLikeColumn): String? {
    val autoInc = column is BasicTableColumn && column.isAutoInc
    var specification = generalColumnSpecification(column)
    if (column.defaultExpression != null) {
      specification = specification + " " + makeDefault(column)
    }
    if (column.isNotNull && !autoInc) {
      specification = specification + " not null"
    }
    // An explicit "null" is added only when the helper asks for it on a nullable column.
    if (!column.isNotNull && helper.isNullExplicit(column) && !autoInc)
      specification += " null"
    return specification
  }

  protected open fun makeDefault(column: BasicLikeColumn) = "default " + column.defaultExpression

  protected open fun generalColumnSpecification(column: BasicLikeColumn) =
    script(column.dataType)

  protected open fun makeComputedColumnSpecification(column: BasicTableOrViewColumn) =
    "as " + column.`default`

  /**
   * An empty name gives "???". A name starting with 0x1b is written without its first character
   * and without name quoting. Once any column is reversed, every column gets a direction:
   * reverseColNames {b} on (a, b) gives "a asc" and "b desc".
   */
  protected open fun scriptIndexColumn(index: BasicIndex, column: String): String {
    if (column.isEmpty()) return "???"
    val descendants = index.reverseColNames
    val dirs = !descendants.isEmpty()
    var s: String
    if (column[0].code == 0x1b) {
      s = column.substring(1, column.length)
    }
    else {
      s = naming.nameToScript(column)
    }
    if (dirs) {
      s += if (descendants.contains(column)) " desc" else " asc"
    }
    return s
  }

  protected open fun makeIndexWord(index: BasicIndex) =
    if (index.isUnique) "unique index" else "index"

  protected open fun makeKeyWord(key: BasicKey): String =
    if (key.isPrimary) "primary key" else "unique"

  /**
   * An index counts as explicit only when its name is used and differs from the key's name. A
   * same-named index is treated as part of the key.
   */
  protected open fun isIndexExplicitFor(index: BasicIndex?, key: BasicKey): Boolean =
    index != null && getUseName(index as BasicNamedElement) && index.name != key.name

  protected open fun allowReferenceOnPrimaryKeyWithoutColumns(): Boolean = true

  /**
   * Writes "on update ..." and "on delete ..." on an indented line. try/finally restores the
   * indentation even if appending throws.
   */
  open fun generateCascadeRules(fk: BasicForeignKey) {
    val onUpdate = makeCascadeRuleKeyword(fk.onUpdate)?.let { "on update $it" }
    val onDelete = makeCascadeRuleKeyword(fk.onDelete)?.let { "on delete $it" }

    phrase(onUpdate, onDelete)?.let {
      builder.indent()
      try {
        builder.append(it)
      }
      finally {
        builder.unindent()
      }
    }
  }

  /**
   * Only cascade, set default and set null give a keyword; any other rule, including null, writes
   * nothing.
   */
  protected open fun makeCascadeRuleKeyword(rule: CascadeRule?): String? {
    return when (rule) {
      CascadeRule.cascade, CascadeRule.set_default, CascadeRule.set_null -> rule.keyWord
      else -> null
    }
  }

  open fun generateDeferrability(constraint: BasicConstraint) {
    val dfr = makeDeferrability(constraint)
    if (dfr != null) {
      builder.indent()
      try {
        builder.append(dfr)
      }
      finally {
        builder.unindent()
      }
    }
  }

  /**
   * Example: deferrable and initially deferred gives "deferrable initially deferred"; a constraint
   * that is not deferrable gives null, so no line.
   */
  protected open fun makeDeferrability(constraint: BasicConstraint): String? {
    return if (constraint.isDeferrable)
      if (constraint.isInitiallyDeferred) "deferrable initially deferred" else "deferrable"
    else
      null
  }

  /**
   * Indentation rises only when the name is written, so any matching unindent must depend on the
   * same getUseName result.
   */
  open fun addInnerConstraintNameAndIndent(constraint: BasicConstraint) {
    if (getUseName(constraint as BasicNamedElement)) {
      val name = naming.nameToScript(constraint.name)
      builder.append("constraint $name")
      builder.indent()
    }
  }

  open fun addOuterConstraintNameAndIndent(constraint: BasicConstraint) {
    if (getUseName(constraint as BasicNamedElement)) {
      val name = constraint.currentScopeName()
      builder.append("add constraint $name")
      builder.indent()
    }
  }

  protected open fun generateDisableTrigger(trigger: BasicTrigger) {
    val name = when(trigger) {
                 is BasicSchemaObject -> trigger.currentScopeName()
                 else -> trigger.currentScopeName()
               }
    coding {
      builder.append("alter trigger $name disable")
    }
  }

  /**
   * View column comments are written only when the view itself has a comment, and then for every
   * column.
   */
  protected open fun generateSourceAwareElement(producer: ElementProducer<BasicSourceAware>) {
    val element = producer!!.element
    generateSourceAwareUsingSources(element)
    if (element.comment != null) {
      generateComment(element)
      if (element is BasicView) {
        for (column in element.columns) {
          generateComment(column)
        }
      }
    }
  }

  protected open fun generateSourceAwareUsingSources(element: BasicSourceAware) {
    generateUnspecificSourceAwareElement(element)
  }

  /**
   * Split.OFF drops the delimiter fragments. Each run between them is written as its own statement
   * in a separate coding block.
   */
  protected open fun generateUnspecificSourceAwareElement(element: BasicSourceAware) {
    val st = element.sourceText
    if (st != null) {
      // one statement per run of fragments between SQL delimiters
      val iterable = JBIterable.from(st.fragments).split(JBIterable.Split.OFF, Condition { it.kind == CompositeText.Kind.SQL_DELIMITER })
      for (statementFragments in iterable) {
        coding {
          for (fragment in statementFragments) {
            builder.append(fragment)
          }
        }
      }
    }
  }

  protected open fun generateComment(element: BasicElement) {
    if (element is BasicTableOrView) {
      generateTableComment(element)
    }
    else if (element is BasicTableOrViewColumn) {
      generateColumnComment(element)
    }
  }

  /**
   * Uses the kind's code as the keyword, except materialized views, which get "materialized view".
   * Nothing is written when getSqlString returns null.
   */
  protected open fun generateTableComment(table: BasicTableOrView) {
    table.comment?.let {
      val comment = getSqlString(it)
      if (comment != null) {
        var w = table.kind
        var w2 = if (w == ObjectKind.MAT_VIEW) "materialized view" else w.code()
        val name = if (table is BasicSchemaObject) table.currentScopeName() else table.currentScopeName()
        coding {
          builder.append("comment on $w2 $name is $comment")
        }
      }
    }
  }

  /**
   * Written only when the column's parent is a schema object with a non-null scope name, e.g.
   * "comment on column t.c is 'x'".
   */
  protected open fun generateColumnComment(column: BasicLikeColumn) {
    val parent = column.dbParent as? BasicSchemaObject
    parent?.let { it ->
      val parentName = it.currentScopeName()
      if (parentName != null) {
        val columnName = naming.nameToScript(column.name)
        column.comment?.let {
          val comment = getSqlString(it)
          if (comment != null) {
            coding {
              builder.append("comment on column $parentName.$columnName is $comment")
            }
          }
        }
      }
    }
  }

  /**
   * Both the option and dialect support for the kind are required; otherwise plain "create".
   */
  fun createOrReplace(kind: ObjectKind) =
    if (context.options[ScriptingOptionStatic.CREATE_OR_REPLACE] &&
        helper.supportsCreateOrReplace.contains(kind))
      "create or replace"
    else
      "create"

  fun ifNotExists(kind: ObjectKind) =
    if (context.options[ScriptingOptionStatic.CREATE_IF_NOT_EXISTS] &&
        helper.supportsCreateIfNotExists.contains(kind))
      "if not exists"
    else
      null

  protected open fun gatherSequenceIdentityParameters(sequence: BasicSequence, parameters: MutableList<String>) {
    sequence.sequenceIdentity?.let {
      gatherSequenceIdentityParameters(it, parameters)
    }
  }

  /**
   * Parameters depend on the increment's sign. For positive steps, values equal to 1 are treated
   * as implicit and omitted. Example: increment 5, next 10, min 1, no max, current values
   * considered gives ["start with 10", "increment by 5"]. Negative steps always state the
   * increment and any bounds. A zero increment writes start, min and max but no increment.
   */
  protected open fun gatherSequenceIdentityParameters(identity: SequenceIdentity, parameters: MutableList<String>) {
    when (identity.increment.signum()) {
      1 -> {
        if (identity.next != null && identity.next != BigInteger.ONE && context.options[ScriptingOptionStatic.CONSIDER_CURRENT_SEQUENCE_VALUE]) {
          parameters.add("start with " + identity.next)
        }
        if (identity.min != null && identity.min != BigInteger.ONE) {
          parameters.add("minvalue " + identity.min)
        }
        if (identity.increment != BigInteger.ONE) {
          parameters.add("increment by " + identity.increment)
        }
        if (identity.max != null) {
          parameters.add("maxvalue " + identity.max)
        }
      }
      -1 -> {
        if (identity.next != null && context.options[ScriptingOptionStatic.CONSIDER_CURRENT_SEQUENCE_VALUE]) {
          parameters.add("start with " + identity.next)
        }
        if (identity.max != null) {
          parameters.add("maxvalue " + identity.max)
        }
        parameters.add("increment by " + identity.increment)
        if (identity.min != null) {
          parameters.add("minvalue " + identity.min)
        }
      }
      else -> {
        if (identity.next != null && identity.next != BigInteger.ONE && context.options[ScriptingOptionStatic.CONSIDER_CURRENT_SEQUENCE_VALUE]) {
          parameters.add("start with " + identity.next)
        }
        if (identity.min != null) {
          parameters.add("minvalue " + identity.min)
        }
        if (identity.max != null) {
          parameters.add("maxvalue " + identity.max)
        }
      }
    }
  }

  companion object {
    val CREATE = OperationType("create")

    private val CREATE_FK_FIXER = object : EdgeFixer {
      // Moves op2 to root when op1 creates a table and op2 creates a foreign key referencing that
      // table, and returns true. An op2 already at root, or any other pair, is left alone and
      // gives false.
      override fun fix(root: Operation, op1: Operation, op2: Operation): Boolean {
        if (op2.parent == root) {
          return false
        }
        var table: BasicLikeTable?
        table = if (op1.type == CREATE) op1.element() as? BasicLikeTable else null
        if (table != null) {
          val tgt = table
          var key: BasicForeignKey?
          key = if (op2.type == CREATE) op2.element() as? BasicForeignKey else null
          if (key != null) {
            val fk = key
            if (fk.refTable != tgt) {
              return false
            }
            op2.parent = root
            return true
          }
        }
        return false
      }
    }

    internal val CREATE_FIXERS: List<EdgeFixer> = listOf(CREATE_FK_FIXER)
  }
}
