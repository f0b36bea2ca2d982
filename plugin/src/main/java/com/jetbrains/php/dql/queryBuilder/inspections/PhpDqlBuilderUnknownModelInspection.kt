/*
 * Flags the first argument of a from call on a query builder when its model type cannot be worked
 * out, and offers the quick fix that adds a type comment. Outside unit tests, the call must
 * resolve to a method of a class listed in knownDqlBuilderClasses. The argument is accepted if it
 * has an explicit type comment, is a string whose class name resolves, or is a class constant
 * reference.
 */
package com.jetbrains.php.dql.queryBuilder.inspections

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.application.ApplicationManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.dql.queryBuilder.findTypeCommentTag
import com.jetbrains.php.dql.queryBuilder.knownDqlBuilderClasses
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.psi.elements.ClassConstantReference
import com.jetbrains.php.lang.psi.elements.MethodReference
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

internal class PhpDqlBuilderUnknownModelInspection : PhpInspection() {
    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
        return object : PhpElementVisitor() {
            override fun visitPhpMethodReference(method: MethodReference) {
                if (method.name != "from") return
                // Resolution is skipped in unit test mode, so every method named from is inspected
                // there.
                if (!ApplicationManager.getApplication().isUnitTestMode) {
                    val resolvedMethod = method.resolve() ?: return
                    val containingClass = PhpClassImpl.getContainingClass(resolvedMethod) ?: return
                    if (!knownDqlBuilderClasses.contains(containingClass.fqn)) return
                }

                // A call without arguments has nothing to flag.
                val firstArg = method.parameters.firstOrNull() ?: return
                if (!needAdditionalTypeHint(firstArg)) return

                holder.problem(firstArg, PhpBundle.message("inspection.php.dql.builder.unknown.model"))
                    .fix(PhpDqlBuilderAddTypeQuickFix(firstArg))
                    .register()
            }

            private fun needAdditionalTypeHint(arg: PsiElement): Boolean {
                if (findTypeCommentTag(arg) != null) return false // type is explicitly specified

                if (arg is StringLiteralExpression) {
                    // look up the reference just before the closing quote (the class name after its namespace);
                    // a missing or unresolved reference means the model is unknown
                    val reference = arg.findReferenceAt(arg.textLength - 2) ?: return true
                    return reference.resolve() == null
                }

                // A class constant reference is accepted without further checks.
                if (arg is ClassConstantReference) return false

                return true // other arguments like variables or calls need an explicit type
            }
        }
    }
}
