/*
 * Flags reads and writes of PHP 8.4 virtual properties that lack the matching hook. For each field
 * reference, every field it resolves to, and each of their super fields, feeds one shared
 * inventory: the union of their hook types, plus a flag that turns true once any of them is an
 * ordinary or backed property. Only when at least one field resolved and the flag stayed false
 * does validate decide, from the kind of access, whether a set or a get hook is required.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.PhpClassHierarchyUtils
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.FieldReference
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook.PhpPropertyHookType
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpPartialVirtualPropertyInspection : PhpInspection() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return object : PhpElementVisitor() {
      override fun visitPhpFieldReference(fieldReference: FieldReference) {
        inspectFieldReference(fieldReference, holder)
      }
    }
  }

  override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel {
    return PhpLanguageLevel.PHP840
  }

  private fun inspectFieldReference(fieldReference: FieldReference, holder: ProblemsHolder) {
    val supportedHookTypes: MutableSet<PhpPropertyHookType> = LinkedHashSet<PhpPropertyHookType>()
    val hasRealField = Ref<Boolean>(false)

    val fieldExists = Ref<Boolean>(false)
    for (field in fieldReference.multiResolveStrict<Field>(Field::class.java)) {
      updateHookInventoryForField(field, supportedHookTypes, hasRealField)
      fieldExists.set(true)

      PhpClassHierarchyUtils.processSuperFields(field) { superField: Field?, superClass: PhpClass?, baseClass: PhpClass? ->
        updateHookInventoryForField(superField!!, supportedHookTypes, hasRealField)
        true
      }
    }

    // A single real field anywhere in the resolved set or its hierarchy suppresses the check for
    // the whole reference. Hooks declared on a parent virtual property count for the child, so a
    // child with only get passes a write when its parent declares set.
    if (fieldExists.get() && !hasRealField.get()) {
      validate(fieldReference, supportedHookTypes, holder)
    }
  }

  private fun updateHookInventoryForField(
    field: Field,
    implementedHookTypes: MutableSet<PhpPropertyHookType>,
    isRegularFieldOrHasBackingValue: Ref<Boolean>,
  ) {
    // After a real field has been seen, later fields are ignored, since the reference will not be
    // validated.
    if (isRegularFieldOrHasBackingValue.get()) {
      return
    }
    if (field.isVirtualProperty) {
      isRegularFieldOrHasBackingValue.set(false)
      for (hook in field.getPropertyHooksList()) {
        if (hook.getHookType() != null) {
          implementedHookTypes.add(hook.getHookType())
        }
      }
    }
    else {
      isRegularFieldOrHasBackingValue.set(true)
    }
  }

  fun validate(
    fieldReference: FieldReference,
    implementedHookTypes: Set<PhpPropertyHookType>,
    holder: ProblemsHolder,
  ) {
    // A write whose parent is an array access, such as $o->p[] = 1, falls to the read branch and
    // so needs a get hook rather than a set hook.
    if (fieldReference.isWriteAccess && fieldReference.getParent() !is ArrayAccessExpression) {
      if (!implementedHookTypes.contains(PhpPropertyHookType.SET)) {
        holder.registerProblem(fieldReference,
                               PhpBundle.message("inspection.php.tried.to.write.to.virtual.property.without.setter"))
      }
    }
    else {
      if (!implementedHookTypes.contains(PhpPropertyHookType.GET)) {
        holder.registerProblem(fieldReference,
                               PhpBundle.message("inspection.php.tried.to.read.from.virtual.property.without.getter"))
      }
    }
  }
}
