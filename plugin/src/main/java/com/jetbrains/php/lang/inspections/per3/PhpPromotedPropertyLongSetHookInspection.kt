/*
 * Reports set hooks on promoted constructor properties that use the long block form although their
 * body is empty or is a single `$this->prop = value;` assignment to that property. The visitor
 * narrows methods down to long set hooks on promoted parameters, then checks the body statements.
 * It marks the hook name, or the whole hook when there is no name. No quick fix is attached.
 */
package com.jetbrains.php.lang.inspections.per3

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.AssignmentExpression
import com.jetbrains.php.lang.psi.elements.FieldReference
import com.jetbrains.php.lang.psi.elements.GroupStatement
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.Parameter
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpPromotedPropertyLongSetHookInspection : PhpInspection() {
    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor =
        object : PhpElementVisitor() {
            override fun visitPhpMethod(method: Method) {
                if (method !is PhpPropertyHook) return
                if (method.hookType != PhpPropertyHook.PhpPropertyHookType.SET || method.isShort) return

                val field = method.containingField ?: return
                if (field !is Parameter || !field.isPromotedField) return

                // A hook with no group statement body is reported outright. A body with zero
                // statements is also reported, and a body with more than one statement never is.
                val body = PhpPsiUtil.getChildByCondition(method, GroupStatement.INSTANCEOF) as GroupStatement?
                if (body != null) {
                    val statements = body.statements
                    if (statements.size > 1) return
                    if (statements.size == 1 && !isShorthandConvertible(statements[0], field.name)) return
                }

                holder.registerProblem(
                    method.nameIdentifier ?: method,
                    PhpBundle.message("inspection.php.promoted.property.long.set.hook.description"),
                )
            }
        }

    // Only a plain `$this->prop = value;` assignment is accepted.
    private fun isShorthandConvertible(statement: PsiElement, propertyName: String): Boolean {
        val assign = PsiTreeUtil.getChildOfType(statement, AssignmentExpression::class.java) ?: return false
        // Compound forms such as `$this->prop .= value` are SelfAssignmentExpression and are
        // rejected, as is any target that is not a field reference.
        if (assign is SelfAssignmentExpression) return false
        val target = assign.variable as? FieldReference ?: return false
        // The field name must match the promoted parameter and the reference must be on `$this`,
        // so `$other->prop = $value` fails.
        return PhpLangUtil.equalsFieldNames(target.name, propertyName) &&
            PhpLangUtil.isThisReference(target.classReference)
    }
}
