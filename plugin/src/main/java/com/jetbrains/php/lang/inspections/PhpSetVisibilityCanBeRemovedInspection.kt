/*
 * Flags a property whose set-visibility matches its general visibility and offers a quick fix that
 * deletes the redundant part. Class fields are reached through their declaration list's modifier
 * list, and promoted constructor parameters through the parameter itself. Both paths meet in
 * checkField, which computes the highlighted range and picks what to delete. It does not report
 * when a field in a subclass that overrides this one declares its own set modifier.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.util.Ref
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.PhpClassHierarchyUtils
import com.jetbrains.php.config.PhpLanguageLevel
import com.jetbrains.php.lang.annotator.PhpDeleteElementQuickFix
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.Parameter
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl
import com.jetbrains.php.lang.psi.elements.impl.PhpModifierListImpl
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpSetVisibilityCanBeRemovedInspection : PhpInspection() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    return object : PhpElementVisitor() {
      override fun visitPhpField(field: Field) {
        // Only FieldImpl instances reach the check. The problem is attached to the declaration
        // list's modifier list, not to the field.
        if (field !is FieldImpl || field.isReadonly) {
          return
        }

        val parentList = field.parentList ?: return
        val modifierList = parentList.modifierList ?: return
        checkField(field, modifierList)
      }

      override fun visitPhpParameter(parameter: Parameter) {
        if (!parameter.isPromotedField) {
          return
        }
        // A promoted parameter is checked only if it is also a Field, and the parameter element
        // carries the problem.
        checkField(parameter as? Field ?: return, parameter)
      }

      private fun checkField(field: Field, elementToRegisterProblem: PsiElement) {
        // This check covers the parameter path, which has not yet filtered out readonly fields.
        if (field.isReadonly) {
          return
        }
        val modifier = field.modifier
        // Continues only when an explicit set access exists and is the same reference as the
        // general access.
        if (modifier.setAccess == null || modifier.access !== modifier.setAccess) {
          return
        }

        val setModifierPsi = PhpModifierListImpl.getSetOperationModifierPsiElement(field)
        // Skips when a non-public set access has getModifierIsDefined false, when no set-modifier
        // PSI is found, or when an overriding field declares a set modifier.
        if ((!modifier.setAccess!!.isPublic && !getModifierIsDefined(field)) ||
            setModifierPsi == null ||
            childFieldContainsSetModifier(field)) {
          return
        }

        // When true, only the kwSET token is targeted; otherwise the whole set modifier is
        // removed.
        val removeSetKw = modifier.setAccess!!.isPublic && !getModifierIsDefined(field)
        val problemTextRange = if (removeSetKw) {
          val setKwTextRange = setModifierPsi.textRangeInParent
          // Example: a set-modifier range of 10..20 in its parent gives 16..25 here.
          TextRange(setKwTextRange.startOffset + 6, setKwTextRange.endOffset + 5)
        }
        else {
          // grown extends only the end, so 10..20 becomes 10..25.
          setModifierPsi.textRangeInParent.grown(5)
        }

        if (elementToRegisterProblem.textRangeInParent.endOffset < problemTextRange.endOffset) {
          // Psi can be broken, so the problem range must fit inside the element
          return
        }
        // In keyword mode the token is looked up as the first kwSET child of the registering
        // element, independently of setModifierPsi.
        val elementToRemove = if (removeSetKw) PhpPsiUtil.getChildOfType(elementToRegisterProblem, PhpTokenTypes.kwSET) else setModifierPsi
        if (elementToRemove == null) {
          return
        }
        holder.problem(elementToRegisterProblem, PhpBundle.message("inspection.set.visibility.can.be.removed"))
          .highlight(ProblemHighlightType.LIKE_UNUSED_SYMBOL)
          .range(problemTextRange)
          .fix(PhpDeleteElementQuickFix(elementToRemove))
          .register()
      }
    }
  }

  private fun childFieldContainsSetModifier(field: Field): Boolean {
    // The Ref lets the processor lambda record a hit, because the lambda cannot assign a local
    // var.
    val found = Ref(false)
    // Recurses into each overriding field. A field whose owner isUseless is not examined, and once
    // found is true it stays true.
    PhpClassHierarchyUtils.processOverridingFields(
      field
    ) { it, _, _ -> it.owner.isUseless || (setOperationModifierAssigned(it) || this.childFieldContainsSetModifier(
      it)).also { result -> if (result) found.set(true) } || found.get() }
    return found.get()
  }

  /**
   * The inspection runs only at the PHP 8.4 language level or higher.
   */
  override fun getMinimumSupportedLanguageLevel(): PhpLanguageLevel = PhpLanguageLevel.PHP840
}
