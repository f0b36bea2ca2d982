/*
 * Walks the super fields of a class member and records in the shared Ref whether any of them
 * declares a set-access modifier. The walk stops at the first such field, and the generic overload
 * casts each member to Field before checking it.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.openapi.util.Ref
import com.jetbrains.php.PhpClassHierarchyUtils
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.jetbrains.php.lang.psi.elements.PhpClassMember

internal class ChildFieldContainsSetModifierProcessor<T : PhpClassMember?>(private val childFieldContainsSetModifier: Ref<Boolean?>) : PhpClassHierarchyUtils.TypedHierarchyMemberProcessor<T?> {
  fun process(superField: Field, superClass: PhpClass?, baseClass: PhpClass?): Boolean {
    if (superField.getModifier().getSetAccess() != null) {
      this.childFieldContainsSetModifier.set(true)
      return false
    }
    return true
  }

  override fun process(member: T?, superClass: PhpClass?, baseClass: PhpClass?): Boolean {
    return process(member as Field, superClass, baseClass)
  }
}
