package com.intellij.database.scripting

import com.intellij.database.model.basic.BasicElement

/**
 * Where the generator writes at the moment: outside any statement, inside a statement, inside a table body, or on
 * a column definition. The order matters: loci before IN_TABLE are outside a table.
 */
enum class ScriptLocus {
  OUTSIDE,
  IN_STATEMENT,
  IN_TABLE,
  IN_COLUMN
}

/** What an operation does to its element (create, drop, alter). */
class OperationType(val name: String) {
  override fun toString(): String = name
}

/** The two ends of a statement that encloses a body, such as "create table t" and its table options. */
data class HeaderFooter(val header: String?, val footer: String?)

/** A state of an element that an operation brings about or waits for. */
class EffectType(val name: String) {
  operator fun invoke(subject: Any?): Effect = Effect(this, subject)

  /** Waits for this state of every one of the subjects. */
  fun matches(subjects: Iterable<*>?): Requirement = Requirement(subjects?.map { Effect(this, it) } ?: emptyList())

  override fun toString(): String = name

  companion object {
    @JvmField val Existent = EffectType("existent")
    @JvmField val Unexistent = EffectType("unexistent")
    @JvmField val Modified = EffectType("modified")
    @JvmField val RenamedFrom = EffectType("renamed-from")
    @JvmField val RenamedTo = EffectType("renamed-to")
  }
}

/** One state of one subject (an element, or a rename of it). */
data class Effect(val type: EffectType, val subject: Any?)

/** States that must hold before an operation runs. */
class Requirement(val effects: List<Effect>)

/** A rename of an element, the subject of the rename effects: to the element [to] or to the name [name]. */
data class Renamed(val element: BasicElement, val to: BasicElement?, val name: String?)

/**
 * Mends an edge between two operations, op1 providing what op2 requires, when the plain order cannot hold it
 * (for example by moving op2 out of its parent). Answers whether it changed anything.
 */
interface EdgeFixer {
  fun fix(root: Operation, op1: Operation, op2: Operation): Boolean

  fun isBackward(): Boolean = false

  fun requiresResolve(): Boolean = false
}

/**
 * One step of a script: a producer that writes the text, its place in the tree of operations (nested operations are
 * written inside their parent's statement), what it requires and what it provides.
 */
class Operation(val producer: AbstractCodeGenerator.ElementProducer<*>?) {
  val nested: MutableList<Operation> = ArrayList()
  val requirements: MutableList<Requirement> = ArrayList()
  val effects: MutableList<Effect> = ArrayList()
  var produced = false

  init {
    producer?.operation = this
  }

  var parent: Operation? = null
    set(value) {
      field?.nested?.remove(this)
      field = value
      value?.nested?.add(this)
    }

  val type: OperationType? get() = producer?.type

  fun element(): BasicElement? = producer?.element

  fun requires(requirement: Requirement) {
    requirements.add(requirement)
  }

  fun provides(effect: Effect) {
    effects.add(effect)
  }

  /** This operation and all nested in it. */
  fun subtree(): List<Operation> = listOf(this) + nested.flatMap { it.subtree() }

  override fun toString(): String = producer?.shortText() ?: "root"
}

/** The operations of one script, under one root. */
class Scenario {
  val root = Operation(null)
}
