// Stand-in for the IDE platform's observable property transform: a condition on a property, kept up to date as it changes.
@file:JvmName("ObservablePropertyTransform")

package com.intellij.openapi.observable.util

import com.intellij.openapi.observable.properties.GraphProperty
import com.intellij.ui.layout.ComponentPredicate

fun <T> GraphProperty<T>.transform(map: (T) -> Boolean): ComponentPredicate {
  val property = this
  return object : ComponentPredicate() {
    override fun invoke(): Boolean = map(property.get())
    override fun addListener(listener: (Boolean) -> Unit) = property.afterChange { listener(map(it)) }
  }
}
