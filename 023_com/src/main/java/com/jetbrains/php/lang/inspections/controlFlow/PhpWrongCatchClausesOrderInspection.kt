/*
 * Reports catch clauses in a PHP try statement that can never run because an earlier clause
 * already catches the same exception type or a type that accepts it. The visitor compares each
 * clause with every later one and reports on the later clause's exception type. The quick fixes
 * offered depend on how many types that later clause lists: the whole clause can be deleted or
 * moved, or just one type can be dropped. The move fix locates its clauses by the clause indices
 * recorded when the problem was found.
 */
package com.jetbrains.php.lang.inspections.controlFlow

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Condition
import com.intellij.psi.PsiElement
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.PhpIndex
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.inspections.quickfix.PhpDeleteCatchClauseQuickFix
import com.jetbrains.php.lang.inspections.quickfix.PhpDeleteExceptionQuickFix
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Try
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpWrongCatchClausesOrderInspection : PhpInspection() {

    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PhpElementVisitor {
        return object: PhpElementVisitor() {

            override fun visitPhpTry(tryStatement: Try) {
                val catches = tryStatement.catchClauses
                // With fewer than two catch clauses there is no pair to compare, so the index
                // lookup is skipped.
                if (catches.size < 2) {
                    return;
                }

                val index = PhpIndex.getInstance(tryStatement.project)
                // Each clause is checked against every later clause, and each of its exception
                // types against each of theirs; with three clauses the pairs are (0,1), (0,2) and
                // (1,2). Only the later side of a pair is reported, since it is the one that
                // cannot be reached.
                for (overlyingIndex in 0 until catches.size) {
                    for (underlyingIndex in overlyingIndex + 1 until catches.size) {
                        for (overlyingException in catches[overlyingIndex].exceptionTypes) {
                        for ((underlyingExceptionIndex, underlyingException) in catches[underlyingIndex].exceptionTypes.withIndex()) {
                            val overlyingExceptionType = overlyingException.type
                            val underlyingExceptionType = underlyingException.type
                            // Identical types mean the later catch repeats a type already handled.
                            if (overlyingExceptionType == underlyingExceptionType) {
                                // Batch runs get a single generic message without type names.
                                val message = if (isOnTheFly) {
                                    PhpBundle.message("inspection.wrong.exception.order.problem.same", underlyingException.name)
                                } else {
                                   PhpBundle.message("inspection.wrong.exception.order.problem.batch")
                                }

                                // A clause with one type is removed whole; in a multi-type catch
                                // only this type is dropped, found by its position in the type
                                // list.
                                val fix = if (catches[underlyingIndex].exceptionTypes.size == 1) {
                                    PhpDeleteCatchClauseQuickFix(underlyingIndex)
                                } else {
                                    PhpDeleteExceptionQuickFix(underlyingIndex, underlyingExceptionIndex)
                                }

                                holder.registerProblem(underlyingException, message, fix)
                            } else if (overlyingExceptionType.isConvertibleFrom(underlyingExceptionType, index)) {
                                val overlyingExceptionName = overlyingException.name!!
                                val message = if (isOnTheFly) {
                                    PhpBundle.message("inspection.wrong.exception.order.problem.super", overlyingExceptionName, underlyingException.name)
                                } else {
                                    PhpBundle.message("inspection.wrong.exception.order.problem.batch")
                                }

                                // Moving is offered only for single-type clauses, because moving a
                                // multi-type clause would carry its other types along.
                                val fixes = if (catches[underlyingIndex].exceptionTypes.size == 1) {
                                    arrayOf(PhpMoveCatchClauseQuickFix(overlyingIndex, underlyingIndex, overlyingExceptionName),
                                            PhpDeleteCatchClauseQuickFix(underlyingIndex))
                                } else {
                                    arrayOf(PhpDeleteExceptionQuickFix(underlyingIndex, underlyingExceptionIndex))
                                }

                                holder.registerProblem(underlyingException, message, *fixes)
                            }
                        }
                    }
                    }
                }
            }
        }
    }

    /**
     * Moves the catch clause at index toMove so it sits just before the clause at beforeAnchor;
     * anchorName is used only in the display name.
     */
    class PhpMoveCatchClauseQuickFix(val beforeAnchor: Int, val toMove: Int, val anchorName: String) : LocalQuickFix {

        override fun getName(): String {
            return PhpBundle.message("inspection.wrong.exception.order.fix.move.display.name", anchorName)!!
        }

        override fun getFamilyName(): String {
            return PhpBundle.message("inspection.wrong.exception.order.fix.move.family.name")!!
        }

        override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
            // Climbs from the flagged type to the enclosing try; if there is none the fix does
            // nothing.
            val tryStatement = PhpPsiUtil.getParentByCondition(descriptor.psiElement, Condition<PsiElement> { it is Try }) as Try? ?: return
            val catches = tryStatement.catchClauses

            // The indices were recorded at inspection time, so the clause list may have shrunk
            // since; an out-of-range index leaves the code unchanged.
            if (beforeAnchor >= catches.size || toMove >= catches.size) return

            catches[toMove].let { 
                // addBefore inserts a copy before the anchor and the original is then deleted, so
                // the clause ends up in one place only.
                it.parent.addBefore(it, catches[beforeAnchor])
                it.delete()
            }
        }
    }
}
