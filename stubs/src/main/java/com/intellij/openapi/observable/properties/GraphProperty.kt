// Stand-in for the IDE platform's observable properties (GraphProperty, PropertyGraph): values that tell their
// listeners when they change.
package com.intellij.openapi.observable.properties

interface GraphProperty<T> {
  fun get(): T
  fun set(value: T)
  fun afterChange(listener: (T) -> Unit)

  operator fun getValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>): T = get()

  operator fun setValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>, value: T) = set(value)
}

class PropertyGraph {
  fun <T> property(initial: T): GraphProperty<T> = object : GraphProperty<T> {
    private var value = initial
    private val listeners = mutableListOf<(T) -> Unit>()
    override fun get(): T = value
    override fun set(value: T) {
      this.value = value
      listeners.forEach { it(value) }
    }
    override fun afterChange(listener: (T) -> Unit) {
      listeners.add(listener)
    }
  }
}
