/*
 * Reports reads of PHP 8.4 virtual properties that have no get hook and writes that have no set
 * hook. Each field reference is resolved to its declarations, and the hook types of every resolved
 * field and its super fields are merged into one set. If any of those fields is not virtual, the
 * reference is skipped. Otherwise validate checks the merged set against the access kind.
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
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook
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
        val implementedHookTypes = mutableSetOf<PhpPropertyHook.PhpPropertyHookType>()
        // Ref and the mutable set let the helper and the hierarchy callback update shared state;
        // once true, nothing resets it.
        val isRegularFieldOrHasBackingValue = Ref(false)
        val fieldExists = Ref(false)
        val fields = fieldReference.multiResolveStrict(Field::class.java)
        for (field in fields) {
            updateHookInventoryForField(field, implementedHookTypes, isRegularFieldOrHasBackingValue)
            fieldExists.set(true)
            // Hooks declared in parents count too, so a get in a parent plus a set in a child
            // covers both accesses; returning true keeps the walk going.
            PhpClassHierarchyUtils.processSuperFields(field) { superField, _, _ ->
                updateHookInventoryForField(superField, implementedHookTypes, isRegularFieldOrHasBackingValue)
                true
            }
        }
        // An unresolved reference leaves fieldExists false and is never reported.
        if (fieldExists.get() && !isRegularFieldOrHasBackingValue.get()) {
            validate(fieldReference, implementedHookTypes, holder)
        }
    }

    private fun updateHookInventoryForField(
        field: Field,
        implementedHookTypes: MutableSet<PhpPropertyHook.PhpPropertyHookType>,
        isRegularFieldOrHasBackingValue: Ref<Boolean>
    ) {
        // One non-virtual declaration anywhere decides the result, so further fields add nothing.
        if (isRegularFieldOrHasBackingValue.get()) return

        if (field.isVirtualProperty) {
            isRegularFieldOrHasBackingValue.set(false)
            for (hook in field.getPropertyHooksList()) {
                // Hooks with a null type add nothing to the set.
                if (hook.getHookType() != null) {
                    implementedHookTypes.add(hook.getHookType()!!)
                }
            }
        } else {
            isRegularFieldOrHasBackingValue.set(true)
        }
    }

    fun validate(fieldReference: FieldReference, implementedHookTypes: Set<PhpPropertyHook.PhpPropertyHookType>, holder: ProblemsHolder) {
        val isWriteAccess = fieldReference.isWriteAccess
        // A write through an array access, such as $o->p[] = 1, is checked as a read and so needs
        // a get hook.
        if (isWriteAccess && fieldReference.parent !is ArrayAccessExpression) {
            if (!implementedHookTypes.contains(PhpPropertyHook.PhpPropertyHookType.SET)) {
                holder.registerProblem(fieldReference, PhpBundle.message("inspection.php.tried.to.write.to.virtual.property.without.setter"))
            }
        } else {
            if (!implementedHookTypes.contains(PhpPropertyHook.PhpPropertyHookType.GET)) {
                holder.registerProblem(fieldReference, PhpBundle.message("inspection.php.tried.to.read.from.virtual.property.without.getter"))
            }
        }
    }
}
