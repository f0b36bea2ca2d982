/*
 * Decides whether a PHP method or property hook actually overrides something further up the class
 * hierarchy. Both checks walk the hierarchy through PhpClassHierarchyUtils callbacks, where
 * returning true keeps the walk going and returning false stops it. A Ref records whether a match
 * was seen. Each function reads that Ref only after its walk has finished.
 */
package com.jetbrains.php.lang.inspections.attributes

import com.intellij.openapi.util.Ref
import com.jetbrains.php.PhpClassHierarchyUtils
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook

fun hasSuperMethodToOverride(method: Method): Boolean {
  val methodClass = method.containingClass
  // A class's own __toString method counts as overriding without walking the hierarchy.
  if (method == methodClass?.findMethodByName("__toString")) {
    return true
  }
  val hasSuperMethodToOverride = Ref(false)
  PhpClassHierarchyUtils.processSuperMethods(method) { superMethod, overriddenClass, superMethodClass ->
    if (superMethod !is PhpDocMethod && (!superMethodClass.isTrait || superMethod.isAbstract)) {
      // A constructor does not count as overriding a class constructor unless that class is
      // abstract and declares its constructor abstract; interface constructors always count.
      if (method == overriddenClass.constructor && !superMethodClass.isInterface) {
        if (!superMethodClass.isAbstract || superMethodClass.constructor?.isAbstract != true) {
          return@processSuperMethods true
        }
      }
      hasSuperMethodToOverride.set(true)
      return@processSuperMethods false
    }
    return@processSuperMethods true
  }
  return hasSuperMethodToOverride.get()
}

fun hasSuperPropertyHook(hook: Method): Boolean {
  // Only a PhpPropertyHook that has a containing field can override anything; any other method, or
  // a hook with no field, gives false.
  if (hook !is PhpPropertyHook) return false
  val field: Field = hook.containingField ?: return false
  val hasSuperHookToOverride = Ref(false)
  PhpClassHierarchyUtils.processSuperFields(field) { superField, _, _ ->
    if (superField.hasPropertyHooksContainer()) {
      if (!superField.propertyHooksList.any { superHook -> superHook.hookType == hook.hookType }) {
        return@processSuperFields true
      }
    }
    hasSuperHookToOverride.set(true)
    false
  }
  return hasSuperHookToOverride.get()
}
