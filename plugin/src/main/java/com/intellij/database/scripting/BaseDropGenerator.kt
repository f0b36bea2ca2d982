/*
 * Builds a scenario of drop operations for database model elements and writes the SQL that drops
 * them. Each element gets an Operation from a kind-specific DropProducer, which is stored in the
 * prepared map under the scenario root or a parent operation. Once all elements are registered,
 * the drop of each prepared predecessor of an element is made to require that element's absence. A
 * table registers its children under its own operation and marks that subtree produced, so they
 * yield no statements. An edge fixer moves a foreign key drop to the root when the table it
 * references is dropped too.
 */
package com.intellij.database.scripting

import com.intellij.database.model.basic.BasicDatabase
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicForeignKey
import com.intellij.database.model.basic.BasicIndex
import com.intellij.database.model.basic.BasicKey
import com.intellij.database.model.basic.BasicLikeTable
import com.intellij.database.model.basic.BasicMajorObject
import com.intellij.database.model.basic.BasicRoutine
import com.intellij.database.model.basic.BasicSchema
import com.intellij.database.model.basic.BasicSequence
import com.intellij.database.model.basic.BasicSynonym
import com.intellij.database.model.basic.BasicTable
import com.intellij.database.model.basic.BasicTableColumn
import com.intellij.database.model.basic.BasicTrigger
import com.intellij.database.model.basic.BasicView
import com.intellij.openapi.util.text.StringUtil

open class BaseDropGenerator(context: ScriptingContext, task: ScriptingTask) : AbstractCodeGenerator(context, task) {
  /**
   * Holds one operation per element in insertion order; prepareElement looks here first, so no
   * element is given a second drop operation.
   */
  protected val prepared = LinkedHashMap<BasicElement, Operation>()

  companion object {
    val DROP = OperationType("drop")
    // moves a foreign key drop up to the root when the table it references is dropped as well
    private val DROP_FK_FIXER = object : EdgeFixer {
      override fun fix(root: Operation, op1: Operation, op2: Operation): Boolean {
        // A key drop already directly under root is not moved again, and false reports that
        // nothing changed.
        if (root == op1.parent) return false
        val table = (if (op2.type == DROP) (op2.element() as? BasicLikeTable) else null) ?: return false
        val key = (if (op1.type == DROP) (op1.element() as? BasicForeignKey) else null) ?: return false
        if (key.refTable != table) return false
        op1.parent = root
        return true
      }

      override fun isBackward() = true
    }
    internal val DROP_FIXERS: List<EdgeFixer> = listOf(DROP_FK_FIXER)
  }

  /**
   * After registering under the scenario root, dependencies are linked for every element the model
   * traverser yields, not only prepared ones; with no model, no links are made.
   */
  override fun makeOperation(element: BasicElement): Operation? {
    val res = makeDropOperation(element, scenario.root)
    element.model?.traverser(true)?.forEach {
      fillDropDependants(it)
    }
    return res
  }

  override fun prepareScenario() {
    //prepare dependencies between elements
    for (element in elements()) {
      prepareElement(element, scenario.root)
    }
    // This must run after every element is prepared, because fillDropDependants links only
    // predecessors that already have an operation.
    fillDependencies()
  }

  /**
   * A task that is not a single-model task yields an empty list, leaving the scenario with just
   * its root.
   */
  private fun elements(): Collection<BasicElement> =
    (task as? ScriptingSingleModelTask)?.elements ?: listOf<BasicElement>()

  fun fillDependencies() {
    prepared.keys.forEach { fillDropDependants(it) }
  }

  /**
   * For each predecessor p of e that has an operation, p's drop requires e to be gone.
   */
  fun fillDropDependants(e: BasicElement) {
    for (it in e.predecessors) {
      prepared[it]?.requires(matches(EffectType.Unexistent, e))
    }
  }

  /**
   * An existing operation is reused; forceRoot moves it under the given root instead of its
   * current parent.
   */
  open fun prepareElement(element: BasicElement, root: Operation, forceRoot: Boolean = false): Operation? {
    val operation = prepared[element]
    if (operation != null) {
      if (forceRoot) {
        operation.parent = root
      }
      return operation
    }

    return makeDropOperation(element, root)
  }

  /** The drop producer of the element's kind; an element of no kind the generator drops gets an error comment. */
  open fun createDropProducer(element: BasicElement): DropProducer<*> = when (element) {
    is BasicTable -> DropTable(element)
    is BasicView -> DropView(element)
    is BasicSequence -> DropSequence(element)
    is BasicRoutine -> DropRoutine(element)
    is BasicSynonym -> DropSynonym(element)
    is BasicForeignKey -> DropForeignKey(element)
    else -> DropUnknown(element)
  }

  open fun makeDropOperation(element: BasicElement, root: Operation): Operation = createDropProducer(element).register(root)

  open inner class DropProducer<T : BasicElement>(element: T) : ElementProducer<T>(DROP, element) {
    // The operation is stored in prepared before its effects are set, so later prepareElement
    // calls reuse it. It requires every child of the element to be gone and provides the element's
    // own absence.
    open fun register(root: Operation): Operation {
      val operation = Operation(this)
      operation.parent = root
      prepared[element] = operation
      operation.requires(children(EffectType.Unexistent, element))
      operation.provides(invoke(EffectType.Unexistent, element))
      return operation
    }

    // Only DropUnknown returns false here.
    open fun canDrop() = true

    /** A schema object is dropped by its kind and name: "drop table name". */
    override fun produce() {
      (element as? BasicMajorObject<*>)?.let { generateUnspecifiedMajorObject(it) } ?: unknownHowToDrop(element)
    }
  }

  open inner class DropDatabase(database: BasicDatabase) : DropProducer<BasicDatabase>(database)
  open inner class DropIndex(index: BasicIndex) : DropProducer<BasicIndex>(index)
  open inner class DropSequence(sequence: BasicSequence) : DropProducer<BasicSequence>(sequence)
  open inner class DropSynonym(synonym: BasicSynonym) : DropProducer<BasicSynonym>(synonym)
  open inner class DropTrigger(trigger: BasicTrigger) : DropProducer<BasicTrigger>(trigger)

  open inner class DropTable(table: BasicTable) : DropProducer<BasicTable>(table) {
    override fun register(root: Operation): Operation {
      val operation = super.register(root)
      // Children are nested under the table's operation. A foreign key child gets DropForeignKey,
      // while a column, having no case in createDropProducer, gets DropUnknown.
      for (it in element.children) {
        prepareElement(it, operation)
      }
      return operation
    }

    /** The table's columns, keys and indexes go with it: they get no statements of their own. */
    override fun produce() {
      // Marking the subtree first stops nested children from writing statements. A foreign key
      // that the fixer moved to the root is no longer in this subtree, so it still emits its own
      // statement.
      operation.subtree().forEach { it.produced = true }
      super.produce()
    }
  }

  open inner class DropSchema(schema: BasicSchema) : DropProducer<BasicSchema>(schema)
  open inner class DropView(view: BasicView) : DropProducer<BasicView>(view)
  open inner class DropRoutine(routine: BasicRoutine) : DropProducer<BasicRoutine>(routine)
  open inner class DropTableColumn(column: BasicTableColumn) : DropProducer<BasicTableColumn>(column)
  open inner class DropKey(key: BasicKey) : DropProducer<BasicKey>(key)
  open inner class DropForeignKey(key: BasicForeignKey) : DropProducer<BasicForeignKey>(key) {
    /** A foreign key that stands alone (its table stays, or the table it references goes first) is dropped from its table. */
    override fun produce() = coding {
      // The statement opens on the key's own table, not the table it references, followed by the
      // drop words and the scripted key name.
      alterTable(element.table)
      builder.append(dropForeignKeyWords() + " " + naming.nameToScript(element.name))
    }
  }

  /** The words that drop a foreign key from its table. */
  protected open fun dropForeignKeyWords(): String = "drop constraint"
  /**
   * Writes an error comment instead of a statement.
   */
  inner class DropUnknown(any: BasicElement) : DropProducer<BasicElement>(any) {
    override fun produce() = unknownHowToDrop(element)
    override fun canDrop() = false
  }

  override fun getEdgeFixers() = DROP_FIXERS

  /**
   * Applies the same test as DROP_FK_FIXER: both operations must be drops, the target a table-like
   * element that the key references, and the key not already under root.
   */
  private fun breakDropFkEdge(root: Operation, opFk: Operation, opTgt: Operation): Boolean {
    if (root == opFk.parent) return false
    val table = (if (opTgt.type == DROP) (opTgt.element() as? BasicLikeTable) else null) ?: return false
    val key = (if (opFk.type == DROP) (opFk.element() as? BasicForeignKey) else null) ?: return false
    if (key.refTable != table) return false
    opFk.parent = root
    return true
  }

  protected open fun generateUnspecifiedMajorObject(element: BasicMajorObject<*>) {
    // The kind name is lowercased, so kind TABLE gives the word "table".
    val kindName = StringUtil.toLowerCase(element.kind.name)
    val objectName = currentScopeName(element)

    coding { builder.phrase("drop", kindName, objectName) }
  }

  /**
   * The kind name is used as is, unlike the lowercased kind in generateUnspecifiedMajorObject.
   */
  protected fun unknownHowToDrop(element: BasicElement) {
    val kindName = element.kind.name
    val name = element.name
    val elementName = naming.nameToScript(name)

    coding { builder.appendErrorComment("unknown how to drop $kindName $elementName :(") }
  }
}
