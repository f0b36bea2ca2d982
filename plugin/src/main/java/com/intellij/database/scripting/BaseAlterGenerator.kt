/*
 * Turns the element deltas of an alter task into scenario operations. Creations go to the creating
 * generator and removals to the drop generator; alterations go to a producer class chosen by the
 * source element's type. Each producer decides whether it has work, then either registers itself
 * as an in-place alter or registers a drop plus a create. It declares the effects it provides and
 * requires so the scenario can order operations. Deltas are prepared parents first by tree depth,
 * and a backward edge fixer breaks rename cycles by routing one rename through a temporary name.
 */
package com.intellij.database.scripting

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicCheck
import com.intellij.database.model.basic.BasicColumniation
import com.intellij.database.model.basic.BasicDatabase
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicForeignKey
import com.intellij.database.model.basic.BasicIndex
import com.intellij.database.model.basic.BasicKey
import com.intellij.database.model.basic.BasicLikeColumn
import com.intellij.database.model.basic.BasicRoutine
import com.intellij.database.model.basic.BasicSchema
import com.intellij.database.model.basic.BasicSequence
import com.intellij.database.model.basic.BasicSynonym
import com.intellij.database.model.basic.BasicTable
import com.intellij.database.model.basic.BasicTableColumn
import com.intellij.database.model.basic.BasicTrigger
import com.intellij.database.model.basic.BasicView
import com.intellij.database.model.delta.ElementAlteration
import com.intellij.database.model.delta.ElementCreation
import com.intellij.database.model.delta.ElementDelta
import com.intellij.database.model.delta.ElementRemotion
import com.intellij.database.model.families.NamingFamily
import com.intellij.database.util.BasicPaths

/**
 * Generator of alter scripts from element deltas, falling back to drop and create where an alteration requires it.
 */
abstract class BaseAlterGenerator(context: ScriptingContext, task: ScriptingTask) : AbstractCodeGenerator(context,
                                                                                                          task) {
  /**
   * Maps each delta's source element to its delta and is built once in init. isAlteredTo reads it
   * to decide whether one element becomes another; if two deltas share a source element, the later
   * one wins.
   */
  protected val bySource = HashMap<BasicElement, ElementDelta<*>>()
  /**
   * Maps each delta's target element to its delta; if two deltas share a target element, the later
   * one wins.
   */
  protected val byTarget = HashMap<BasicElement, ElementDelta<*>>()
  /**
   * registerThis stores each in-place alter operation here, keyed by its source element.
   * Drop-and-create registrations store nothing.
   */
  protected val prepared = HashMap<BasicElement, Operation>()

  /**
   * Receives every creation, including the create half of a drop-and-create, and contributes its
   * edge fixers.
   */
  protected abstract val creator: BaseCreatingGenerator

  /**
   * Receives every removal and the drop half of a drop-and-create; its dependencies are filled
   * only after all deltas are prepared.
   */
  protected abstract val dropper: BaseDropGenerator

  /**
   * This runs after the superclass constructor, so task is already set; a delta with a null side
   * is left out of that side's map.
   */
  init {
    for (d in correspondence()) {
      d.sourceElement?.let {
        bySource[it] = d
      }
      d.targetElement?.let {
        byTarget[it] = d
      }
    }
  }

  /**
   * This is a backward fixer that needs resolving. When op1 and op2 are both renames, it splits
   * op1 into two steps through a temporary name so neither has to wait on the other.
   */
  private val CYCLIC_RENAME_FIXER = object : EdgeFixer {

    override fun isBackward() = true
    override fun requiresResolve(): Boolean = true

    override fun fix(root: Operation, op1: Operation, op2: Operation): Boolean {
      val r1 = op1.producer as? AlterProducer<*> ?: return false
      val r2 = op2.producer as? AlterProducer<*> ?: return false
      // The tmpName == null test means a producer is split at most once, so a later pass over the
      // same edge cannot split it again and returns false.
      if (r1.isRename && r1.tmpName == null && r2.isRename) {
        // break the rename cycle by going through a temporary name
        val tmp = r1.element.name + "_dg_tmp"
        // op1 is detached and re-registered under the same parent with tmpName (tmp, false);
        // toNameOpt then returns tmp, so this step renames a to a_dg_tmp.
        val p = op1.parent!!
        op1.parent = null
        r1.tmpName = Pair(tmp, false)
        r1.register(p)
        // The second step alters the target into itself, so isRename is false, but tmpName (tmp,
        // true) makes isAnyRename true and fromNameOpt return tmp. The step therefore renames
        // a_dg_tmp to the target's real name.
        val producer4 = createAlterProducer(ElementAlteration(r1.to, r1.to))
        producer4?.tmpName = Pair(tmp, true)
        val operation1 = producer4?.register(p)
        // register can return null, for example when a subclass chooses drop and create for a
        // rename; then no ordering between the two steps is added.
        if (operation1 != null) {
          // The second step must wait for the first step's RenamedTo effect under the temporary
          // name.
          requires(operation1, matches(EffectType.RenamedTo, renamed(r1.element, null, tmp)))
        }
        return true
      }
      return false
    }
  }

  /**
   * Any task that is not an alter task yields an empty list, so prepareScenario registers nothing.
   */
  private fun correspondence() = (task as? ScriptingAlterTask)?.correspondence ?: emptyList()

  private fun depth(e: BasicElement?): Int {
    var d = 0
    var t: BasicElement? = e
    // This counts the element itself plus each ancestor: null gives 0, and an element with two
    // ancestors gives 3.
    while (t != null) {
      // A column name starting with the escape character is treated as an expression entry: it has
      // no column to resolve in the family, so only an exact text match counts as unchanged, and
      // a match moves on to the later entries.
      d++
      t = t.parent
    }
    return d
  }

  override fun prepareScenario() {
    // Shallower elements are prepared first, so a parent's operation exists before its children's.
    // sortedBy is stable, so equal depths keep correspondence order.
    correspondence().sortedBy { depth(it.anyElement()) }.forEach {
      prepareElement(it, scenario.root)
    }
    // This runs only after every delta has registered its operation, so the dropper sees all of
    // them.
    dropper.fillDependencies()
  }

  companion object {
    val ALTER = OperationType("alter")
  }

  /**
   * The cast is unchecked; e only fixes T for inference. createAlterProducer passes the source
   * element after an is check that guarantees the type.
   */
  @Suppress("UNCHECKED_CAST")
  protected fun <T : BasicElement> cast(alteration: ElementAlteration<*>, e: T): ElementAlteration<T> {
    return alteration as ElementAlteration<T>
  }

  /**
   * Source comes first; a creation has only a target.
   */
  private fun <T : BasicElement> ElementDelta<out T>.anyElement() = sourceElement ?: targetElement

  /**
   * forceRoot is not used here; it is part of the signature for overriders.
   */
  protected open fun prepareElement(element: ElementDelta<*>, root: Operation, forceRoot: Boolean = false): Operation? {
    return makeAlterOperation(element, root)
  }

  /**
   * Any delta kind other than these three yields null and registers nothing.
   */
  open fun makeAlterOperation(delta: ElementDelta<*>, root: Operation): Operation? = when (delta) {
    is ElementCreation<*> -> makeCreateOperation(delta.targetElement, root)
    is ElementRemotion<*> -> makeDropOperation(delta.sourceElement, root)
    is ElementAlteration<*> -> createAlterProducer(delta).register(root)
    else -> null
  }

  /**
   * A null element throws here; removals are expected to carry a source element.
   */
  private fun makeDropOperation(element: BasicElement?,
                                root: Operation) = dropper.prepareElement(element!!, root)

  /**
   * The new element's creation requires the Modified effect of its parents, such as the Modified
   * effect an in-place alter of the parent provides for its target.
   */
  private fun makeCreateOperation(element: BasicElement?,
                                  root: Operation) = creator.prepareElement(element!!, root)?.also {
    requires(it, parents(EffectType.Modified, element))
  }

  /**
   * Two nulls count as unchanged, for example a foreign key with no referenced schema on either
   * side. A single null, or an element with no entry in bySource, counts as altered.
   */
  protected fun isAlteredTo(e1: BasicElement?, e2: BasicElement?): Boolean {
    if (e1 == null && e2 == null) {
      return true
    }
    if (e1 == null || e2 == null) {
      return false
    }
    val delta = bySource[e1]
    return delta?.targetElement == e2
  }

  /**
   * Dispatch goes by the source element's type, and the first matching branch wins. Types without
   * a branch, such as sequences, views, triggers and routines, fall to AlterUnknown unless an
   * override handles them.
   */
  open fun createAlterProducer(elements: ElementAlteration<*>): AlterProducer<*> {
    val element = elements.sourceElement
    return when (element) {
      is BasicDatabase -> this.AlterDatabase(cast(elements, element))
      is BasicSchema -> this.AlterSchema(cast(elements, element))
      is BasicTable -> this.AlterTable(cast(elements, element))
      is BasicTableColumn -> this.AlterTableColumn(cast(elements, element))
      is BasicKey -> this.AlterKey(cast(elements, element))
      is BasicIndex -> this.AlterIndex(cast(elements, element))
      is BasicForeignKey -> this.AlterForeignKey(cast(elements, element))
      is BasicCheck -> this.AlterCheck(cast(elements, element))
      is BasicSynonym -> this.AlterSynonym(cast(elements, element))
      else -> this.AlterUnknown(elements)
    }
  }

  /**
   * A code such as "materialized-view" becomes "materialized view". Overrides return null for
   * kinds without rename or comment support, and the generic producers then write an error
   * comment.
   */
  protected open fun getKindName(kind: ObjectKind): String? = kind.code().replace("-", " ")

  /**
   * fromNameOpt makes the second step of a temporary rename address the element by its temporary
   * name. "???" is written when no target name is known.
   */
  protected open fun <T : BasicElement> genericRename(producer: AlterProducer<T>) = coding {
    getKindName(producer.element.kind)?.let {
      builder.phrase("alter", it, currentScopeName(producer.element, producer.fromNameOpt()), "rename to",
                     producer.toName()?.let { naming.nameToScript(it) } ?: "???")
    } ?: builder.appendErrorComment("rename of " + producer.element.kind + " not supported")
  }

  /**
   * This addresses the element by its name after the rename because produce writes the rename
   * first. A null comment writes "null".
   */
  protected open fun <T : BasicElement> genericAlterComment(producer: AlterProducer<T>) = coding {
    getKindName(producer.element.kind)?.let {
      builder.phrase("comment on", it, currentScopeName(producer.element, producer.toName()), "is",
                     producer.to.comment?.let { getSqlString(it) } ?: "null")
    } ?: builder.appendErrorComment("comment on " + producer.element.kind + " not supported")
  }

  /**
   * Compares source and target of one alteration and writes the statements for the differences it
   * finds; subclasses add kind-specific differences.
   */
  open inner class AlterProducer<T : BasicElement>(elements: ElementAlteration<out T>)
    : ElementProducer<T>(ALTER, elements.sourceElement) {

    val to = elements.targetElement
    val isRename = element.name != to.name
    /**
     * first is the temporary name. second false means this step renames to it; true means this
     * step renames from it to the final name.
     */
    var tmpName: Pair<String, Boolean>? = null
    val isAlterComment = element.comment != to.comment

    /**
     * Subclasses extend this with their own differences. An empty producer is never registered.
     */
    open fun isEmpty(): Boolean {
      return !isAnyRename() && !isAlterComment
    }

    open fun register(root: Operation): Operation? {
      return if (isEmpty()) null else registerThis(root)
    }

    /**
     * Records the operation in prepared, attaches it to root and declares its effects; the caller
     * must ensure the producer is non-empty.
     */
    protected fun registerThis(root: Operation): Operation {
      val operation = Operation(this)
      prepared[element] = operation
      operation.parent = root

      // The old and new names are published, using the temporary name on whichever side this step
      // has it.
      if (isAnyRename()) {
        provides(operation,
                 invoke(EffectType.RenamedFrom, renamed(element, null, fromNameOpt())),
                 invoke(EffectType.RenamedTo, renamed(element, to, toNameOpt())))
        // For a direct rename whose target name already exists in the parent family, the operation
        // must wait for a matching RenamedFrom effect. Two elements swapping names then depend on
        // each other, which CYCLIC_RENAME_FIXER resolves.
        if (toNameOpt() == null) {
          val family = element.parentFamily as? NamingFamily<*>
          if (family != null) {
            val existing = family.get(to.name)
            if (existing != null) {
              requires(operation, matches(EffectType.RenamedFrom, renamed(element, to, null)))
            }
          }
        }
      }
        // These requirements are added on every registration, rename or not.
        requires(operation, children(EffectType.Unexistent, element))
        requires(operation, children(EffectType.Modified, to))
        // The step that renames to a temporary name does not yet produce the final element, so it
        // does not provide Modified.
        if (toNameOpt() == null) {
          provides(operation, invoke(EffectType.Modified, to))
        }
      return operation
    }

    /**
     * The rename comes first so that the comment statement can address the element by its new
     * name.
     */
    override fun produce() {
      if (isAnyRename()) {
        produceRename()
      }
      if (isAlterComment) {
        produceAlterComment()
      }
    }


    fun isAnyRename(): Boolean {
      return isRename || tmpName != null
    }

    protected open fun produceAlterComment() = genericAlterComment(this)

    protected open fun produceRename() = coding { alterProducerRename(this@AlterProducer) }

    open fun canRename(): Boolean = true

    open fun canAlterComment(): Boolean = true

    /**
     * Falls back to the real name of the source when this is not the second temporary step.
     */
    fun fromName(): String? {
      return fromNameOpt() ?: element.realName
    }

    fun toName(): String? {
      return toNameOpt() ?: to.realName
    }

    /**
     * This is non-null only for the second temporary step. toNameOpt is non-null only for the
     * first step.
     */
    fun fromNameOpt(): String? {
      return tmpName.let { if (it == null || !it.second) null else it.first }
    }

    fun toNameOpt(): String? {
      return tmpName.let { if (it == null || it.second) null else it.first }
    }

    /**
     * For example, tmpName ("a_dg_tmp", false) appends "(<-a_dg_tmp)".
     */
    override fun shortText(): String {
      val p = super.shortText()
      if (tmpName == null) {
        return p
      }
      return p + '(' + (if (tmpName!!.second) "->" else "<-") + tmpName!!.first + ')'
    }

    /**
     * Returns null because no alter operation exists; the create must wait until the source
     * element no longer exists.
     */
    protected fun registerDropCreate(root: Operation): Operation? {
      makeDropOperation(element, root)
      makeCreateOperation(to, root)?.let {
        requires(it, matches(EffectType.Unexistent, element))
      }
      return null
    }

  }

  /**
   * These producers add nothing beyond rename and comment handling.
   */
  open inner class AlterDatabase<T : BasicDatabase>(elements: ElementAlteration<out T>) : AlterProducer<T>(elements)

  open inner class AlterSchema<T : BasicSchema>(elements: ElementAlteration<out T>) : AlterProducer<T>(elements)

  open inner class AlterSequence<T : BasicSequence>(elements: ElementAlteration<out T>) : AlterProducer<T>(elements)

  open inner class AlterView<T : BasicView>(elements: ElementAlteration<out T>) : AlterProducer<T>(elements)

  open inner class AlterTrigger<T : BasicTrigger>(elements: ElementAlteration<out T>) : AlterProducer<T>(elements)

  open inner class AlterRoutine<T : BasicRoutine>(elements: ElementAlteration<out T>) : AlterProducer<T>(elements)

  open inner class AlterTable<T : BasicTable>(tables: ElementAlteration<out T>) : AlterProducer<T>(tables)

  open inner class AlterColumniation<T : BasicColumniation>(indices: ElementAlteration<out T>)
    : AlterProducer<T>(indices) {

    /**
     * This is computed during construction, so overrides of checkAlterColumns run before subclass
     * properties exist and may only read element and to.
     */
    val isAlterColumns: Boolean = checkAlterColumns()

    /**
     * Columns are compared by position and resolved through each table's family. (a, b) to (a, c)
     * counts as unchanged only if the delta of b targets c; a size change counts as altered. A
     * null likeTable throws.
     */
    protected open fun checkAlterColumns(): Boolean {
      val f1 = element.likeTable!!.columns as NamingFamily<out BasicLikeColumn>
      val f2 = to.likeTable!!.columns as NamingFamily<out BasicLikeColumn>
      val cols1 = element.colNames
      val cols2 = to.colNames
      if (cols1.size != cols2.size) {
        return true
      }
      for ((n1, n2) in cols1 zip cols2) {
        if (f1 != null && f2 != null) {
          val c1 = f1.get(n1)
          val c2 = f2.get(n2)
          if (!isAlteredTo(c1, c2)) {
            return true
          }
        }
        else if (n1 != n2) {
          return true
        }
      }
      return false
    }

    override fun isEmpty(): Boolean {
      return super.isEmpty() && !isAlterColumns
    }

    /**
     * By default a dialect cannot rename these in place, so any rename forces drop and create.
     */
    protected open fun hasRename(): Boolean = false

    /**
     * && binds tighter, so this reads isAlterColumns || (rename && !hasRename()).
     */
    protected open fun requireRecreate(): Boolean {
      return isAlterColumns || isAnyRename() && !hasRename()
    }

    override fun register(root: Operation): Operation? {
      return if (isEmpty()) null else
        if (requireRecreate()) registerDropCreate(root)
        else registerThis(root)
    }
  }

  open inner class AlterKey<T : BasicKey>(indices: ElementAlteration<out T>)
    : AlterColumniation<T>(indices) {

    /**
     * Switching between primary and non-primary always forces drop and create.
     */
    val isAlterPrimary = element.isPrimary != to.isPrimary

    override fun isEmpty(): Boolean {
      return super.isEmpty() && !isAlterPrimary
    }

    override fun requireRecreate(): Boolean {
      return isAlterPrimary || super.requireRecreate()
    }
  }

  open inner class AlterTableColumn<T : BasicTableColumn>(columns: ElementAlteration<out T>)
    : AlterProducer<T>(columns) {

    val isAlterType = element.dataType != to.dataType
    val isAlterNullable = element.isNotNull != to.isNotNull
    val isAlterDefault = element.defaultExpression != to.defaultExpression

    /**
     * A column is registered if any of rename, comment, type, nullability or default changed.
     */
    override fun isEmpty() = super.isEmpty() && !isAlterType && !isAlterNullable && !isAlterDefault

    /**
     * Statements are written in a fixed order: rename and comment, then type, nullability and
     * default.
     */
    override fun produce() {
      super.produce()
      if (isAlterType) produceAlterType()
      if (isAlterNullable) produceAlterNullable()
      if (isAlterDefault) produceAlterDefault()
    }

    override fun produceRename() = coding { alterTableColumnRename(this@AlterTableColumn) }

    protected open fun produceAlterType() = coding { alterTableColumnType(this@AlterTableColumn) }

    protected open fun produceAlterNullable() = coding { alterTableColumnNullable(this@AlterTableColumn) }

    protected open fun produceAlterDefault() = coding { alterTableColumnDefault(this@AlterTableColumn) }
  }

  open inner class AlterSynonym<T : BasicSynonym>(elements: ElementAlteration<out T>) : AlterProducer<T>(elements) {

    /**
     * AlterProducer declares no such members, so these are new here. A synonym rename forces drop
     * and create unless an override reports rename support.
     */
    protected open fun hasRename(): Boolean = false

    protected open fun requireRecreate(): Boolean {
      return isAnyRename() && !hasRename()
    }

    override fun register(root: Operation): Operation? {
      return if (isEmpty()) null else
        if (requireRecreate()) registerDropCreate(root)
        else registerThis(root)
    }
  }

  /**
   * Inherits the positional column comparison and recreate rule of AlterColumniation.
   */
  open inner class AlterCheck<T : BasicCheck>(elements: ElementAlteration<out T>)
    : AlterColumniation<T>(elements)

  open inner class AlterForeignKey<T : BasicForeignKey>(indices: ElementAlteration<out T>)
    : AlterColumniation<T>(indices) {

    val isAlterRef = checkAlterRef()

    /**
     * Any change to update or delete actions or to deferrability is tracked here and forces drop
     * and create.
     */
    val isAlterActions = element.onUpdate != to.onUpdate
                         || element.onDelete != to.onDelete
                         || element.isDeferrable != to.isDeferrable
                         || element.isInitiallyDeferred != to.isInitiallyDeferred

    /**
     * This tolerates a missing table on either side; in that case column names are compared as
     * text.
     */
    override fun checkAlterColumns(): Boolean {
      val f1 = element.likeTable?.columns as NamingFamily<out BasicLikeColumn>?
      val f2 = to.likeTable?.columns as NamingFamily<out BasicLikeColumn>?
      val cols1 = element.colNames
      val cols2 = to.colNames
      if (cols1.size != cols2.size) {
        return true
      }
      for ((n1, n2) in cols1 zip cols2) {
        if (f1 != null && f2 != null) {
          val c1 = f1.get(n1)
          val c2 = f2.get(n2)
          if (!isAlteredTo(c1, c2)) {
            return true
          }
        }
        else if (n1 != n2) {
          return true
        }
      }
      return false
    }

    /**
     * Schema and table are compared only when named on either side, then referenced columns are
     * compared by position like the local ones.
     */
    private fun checkAlterRef(): Boolean {
      if (element.refSchemaName != null || to.refSchemaName != null) {
        if (!isAlteredTo(element.refSchema, to.refSchema)) {
          return true
        }
      }
      if (element.refTableName != null || to.refTableName != null) {
        if (!isAlteredTo(element.refTable, to.refTable)) {
          return true
        }
      }
      val f1 = element.refTable?.columns as NamingFamily<out BasicLikeColumn>?
      val f2 = to.refTable?.columns as NamingFamily<out BasicLikeColumn>?
      val cols1 = element.refColNames
      val cols2 = to.refColNames
      if (cols1.size != cols2.size) {
        return true
      }
      for ((n1, n2) in cols1 zip cols2) {
        if (f1 != null && f2 != null) {
          val c1 = f1.get(n1)
          val c2 = f2.get(n2)
          if (!isAlteredTo(c1, c2)) {
            return true
          }
        }
        else if (n1 != n2) {
          return true
        }
      }
      return false
    }

    override fun isEmpty(): Boolean {
      return super.isEmpty() && !isAlterActions && !isAlterRef
    }

    /**
     * Action and reference changes cannot be applied in place, so they force drop and create.
     */
    override fun requireRecreate(): Boolean {
      return isAlterActions || isAlterRef || super.requireRecreate()
    }
  }

  open inner class AlterIndex<T : BasicIndex>(indices: ElementAlteration<out T>)
    : AlterColumniation<T>(indices) {

    /**
     * A change between unique and non-unique forces drop and create.
     */
    val isAlterType = element.isUnique != to.isUnique

    /**
     * A different count of reversed columns, or a pair where only one side is reversed, counts as
     * altered.
     */
    override fun checkAlterColumns(): Boolean {
      val rev1 = element.reverseColNames
      val rev2 = to.reverseColNames
      if (rev1.size != rev2.size) {
        return true
      }

      val f1 = element.likeTable!!.columns as NamingFamily<out BasicLikeColumn>
      val f2 = to.likeTable!!.columns as NamingFamily<out BasicLikeColumn>
      val cols1 = element.colNames
      val cols2 = to.colNames
      if (cols1.size != cols2.size) {
        return true
      }
      for ((n1, n2) in cols1 zip cols2) {
        if (rev1.contains(n1) != rev2.contains(n2)) {
          return true
        }

        if (n1.startsWith('\u001b') || n2.startsWith('\u001b')) {
          if (n1 != n2) {
            return true
          }
          continue
        }
        if (f1 != null && f2 != null) {
          val c1 = f1.get(n1)
          val c2 = f2.get(n2)
          if (!isAlteredTo(c1, c2)) {
            return true
          }
        }
        else if (n1 != n2) {
          return true
        }
      }
      return false
    }

    override fun isEmpty(): Boolean {
      return super.isEmpty() && !isAlterType
    }

    override fun requireRecreate(): Boolean {
      return isAlterType || super.requireRecreate()
    }

  }

  /**
   * Never empty, so every unhandled alteration is registered and writes a script comment instead
   * of a statement.
   */
  open inner class AlterUnknown(elements: ElementAlteration<*>) : AlterProducer<BasicElement>(elements) {
    override fun isEmpty(): Boolean = false

    override fun produce() = coding {
      builder.phrase("-- Unknown how to alter ${element.kind.code()} ${BasicPaths.of(element).displayName} :(")
    }

    override fun canRename(): Boolean = false

    override fun canAlterComment(): Boolean = false
  }

  /**
   * The cyclic rename fixer comes after the drop and create fixers.
   */
  override fun getEdgeFixers(): List<EdgeFixer> = dropper.getEdgeFixers() + creator.getEdgeFixers() + CYCLIC_RENAME_FIXER

  /**
   * Writes "alter column" and the column name after whatever alterTable writes for the column's
   * table. A pending rename name takes priority, and "???" with a comment is written when no name
   * is known.
   */
  fun alterColumn(c: BasicLikeColumn, rename: String? = null) {
    alterTable(c.likeTable)
    builder.append(" alter column ", eoln = false)
    val name = (rename ?: c.realName)?.let { naming.nameToScript(it) }
    if (name == null) builder.append("???", eoln = false, comment = "unknown column")
    else builder.append(name, eoln = false)
  }


  /**
   * The shared positional comparison. extra returning true marks a pair altered, false skips it as
   * unchanged, and null falls through to the family lookup, or to a name comparison when either
   * family is null.
   */
  protected fun checkAlterColumnsImpl(
    f1: NamingFamily<out BasicLikeColumn>?,
    f2: NamingFamily<out BasicLikeColumn>?,
    cols1: List<String>,
    cols2: List<String>,
    extra: (String, String) -> Boolean? = { _, _ -> null }
  ): Boolean {
    if (cols1.size != cols2.size) {
      return true
    }
    for ((n1, n2) in cols1 zip cols2) {
      val e = extra(n1, n2)
      if (e != null) {
        if (e) return true
        continue
      }
      if (f1 != null && f2 != null) {
        val c1 = f1.get(n1)
        val c2 = f2.get(n2)
        if (!isAlteredTo(c1, c2)) {
          return true
        }
      }
      else if (n1 != n2) {
        return true
      }
    }
    return false
  }
}
