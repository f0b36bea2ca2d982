/*
 * Decides whether a method or a property hook overrides something in the class hierarchy. Each
 * walks the super members with a callback that stores the answer in a Ref and returns false to end
 * the walk once a match is found.
 */
package com.jetbrains.php.lang.inspections.attributes

import com.intellij.openapi.util.Ref
import com.jetbrains.php.PhpClassHierarchyUtils
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook

internal fun hasSuperMethodToOverride(method: Method): Boolean {
  val clazz = method.getContainingClass()

  // A class's own __toString counts as overriding regardless of its parents; with no containing
  // class the comparison is against null and fails.
  if (method === clazz?.findMethodByName("__toString")) {
    return true
  }

  val hasSuperMethodToOverride: Ref<Boolean?> = Ref<Boolean?>(false)
  // PhpDoc-declared methods and concrete trait methods never count.
  PhpClassHierarchyUtils.processSuperMethods(method) { classMethod: Method, subClass: PhpClass, superClass: PhpClass ->
    if (classMethod !is PhpDocMethod && (!superClass.isTrait || classMethod.isAbstract)) {
      // a constructor only overrides an abstract constructor of an abstract class or an interface one
      if (method === subClass.getConstructor() && !superClass.isInterface()) {
        if (!superClass.isAbstract()) {
          return@processSuperMethods true
        }
        // Example: if B extends abstract A whose __construct is concrete, B's constructor is
        // skipped here and the walk moves on to further supers.
        if (superClass.getConstructor()?.isAbstract != true) {
          return@processSuperMethods true
        }
      }
      hasSuperMethodToOverride.set(true)
      return@processSuperMethods false
    }
    true
  }
  return hasSuperMethodToOverride.get()!!
}

internal fun hasSuperPropertyHook(hook: Method): Boolean {
  if (hook !is PhpPropertyHook) return false
  val field = hook.getContainingField() ?: return false
  val hasSuperHookToOverride: Ref<Boolean?> = Ref<Boolean?>(false)
  // A super field that has hooks, but none of this hook's type, is skipped; a plain super field,
  // or one with a matching hook, counts.
  PhpClassHierarchyUtils.processSuperFields(field) { superField: Field, superClass: PhpClass?, baseClass: PhpClass? ->
    if (superField.hasPropertyHooksContainer() &&
        !superField.getPropertyHooksList().any { it.hookType == hook.getHookType() }
    ) {
      return@processSuperFields true
    }
    hasSuperHookToOverride.set(true)
    false
  }
  return hasSuperHookToOverride.get()!!
}
