// Stand-in for the database plug-in's element deltas: how an element of one model corresponds to one of another.
package com.intellij.database.model.delta

import com.intellij.database.model.basic.BasicElement

/** A pair of corresponding elements of two models; one side is null for a creation or a removal. */
interface ElementDelta<E : BasicElement> {
  val sourceElement: E?
  val targetElement: E?
}

/** The element exists in both models and may differ. */
class ElementAlteration<E : BasicElement>(override val sourceElement: E, override val targetElement: E) : ElementDelta<E> {
  @Suppress("UNCHECKED_CAST")
  fun <T : BasicElement> cast(e: T): ElementAlteration<T> = this as ElementAlteration<T>
}

/** The element exists only in the target model. */
class ElementCreation<E : BasicElement>(override val targetElement: E) : ElementDelta<E> {
  override val sourceElement: E? get() = null
}

/** The element exists only in the source model. */
class ElementRemotion<E : BasicElement>(override val sourceElement: E) : ElementDelta<E> {
  override val targetElement: E? get() = null
}
