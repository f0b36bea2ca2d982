/*
 * Inspection that marks exception types in catch clauses that nothing in the matching try block
 * can throw. For a try with catches outside a closure, it gathers the exception types thrown
 * within the try block's range and adds Exception and Throwable as base types that are always
 * counted as possible. It walks the clauses in order and each clause's types in hierarchy order.
 * It removes each type caught from both pools, so later types see only what is still uncaught. A
 * type that matches nothing left is reported with a fix that deletes either the whole clause or
 * just that type.
 */
package com.jetbrains.php.lang.inspections.probablyBug

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.codeInspection.options.OptPane
import com.intellij.openapi.util.TextRange
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.PhpIndex
import com.jetbrains.php.codeInsight.PhpScopeHolder
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.inspections.PhpThrownExceptionsAnalyzer
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocRedundantThrowsInspection
import com.jetbrains.php.lang.inspections.quickfix.PhpDeleteCatchClauseQuickFix
import com.jetbrains.php.lang.inspections.quickfix.PhpDeleteExceptionQuickFix
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ClassReference
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.Try
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor
import com.jetbrains.php.surroundWith.PhpTryCatchSurrounder

class PhpRedundantCatchClauseInspection : PhpInspection() {

  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PhpElementVisitor {
    return object : PhpElementVisitor() {
      override fun visitPhpTry(tryStatement: Try) {
        val catches = tryStatement.catchClauses
        if (catches.isEmpty()) return

        val scopeHolder = PhpPsiUtil.getScopeHolder(tryStatement) ?: return
        if (scopeHolder is Function && scopeHolder.isClosure) return

        val tryBlock = tryStatement.statement ?: return

        // The collection is mutable because caught types are removed from it as the clauses are
        // walked.
        val thrownExceptions: MutableCollection<PhpType> = getThrownExceptions(scopeHolder, tryBlock.textRange)
        // Catching Exception twice shows the pool at work. The first catch removes Exception and
        // leaves Throwable, which Exception cannot accept. The second catch then matches nothing
        // and is reported.
        val baseExceptions: MutableSet<PhpType> = mutableSetOf(PhpType.EXCEPTION, PhpType.THROWABLE)
        val project = tryBlock.project
        val index = PhpIndex.getInstance(project)

        for ((catchIndex, catchBlock) in catches.withIndex()) {
          // Each type keeps its position in the clause, so the quick fix can still target it after
          // sorting. Types with no throwable part are dropped.
          val typesPresentation = catchBlock.exceptionTypes
            // save indices
            .mapIndexed { i, e -> Triple(i, e, getFilteredType(e)) }
            // skip non-throwable classes
            .filter { !it.third.isEmpty }
          // Sorting changes which type removes a thrown exception from the pool first, so the
          // order affects what gets reported.
          PhpTryCatchSurrounder.sortByHierarchy(typesPresentation, { it.third }, project)

          for ((declaredExceptionIndex, declaredException, declaredExceptionType) in typesPresentation) {
            // runtime exceptions are never reported
            if (with(PhpDocRedundantThrowsInspection) { declaredExceptionType.isRuntime(project) }) {
              continue
            }

            // These are thrown types the declared type accepts: the type itself or its subtypes.
            val caughtExceptionsInHierarchy = thrownExceptions.filter { declaredExceptionType.isConvertibleFrom(it, index) }
            val caughtBaseExceptions = baseExceptions.filter { declaredExceptionType.isConvertibleFrom(it, index) }
            val caughtExceptions = (caughtExceptionsInHierarchy + caughtBaseExceptions).toSet()

            // We report only exceptions that doesn't have any chance to be thrown: neither caught child nor parent exceptions
            val mightBeCaughtChildExceptions = thrownExceptions.filter { it.isConvertibleFrom(declaredExceptionType, index) }
            val possiblyCaught =
              (thrownExceptions.isNotEmpty() || baseExceptions.isNotEmpty()) &&
              (caughtExceptions.isNotEmpty() || mightBeCaughtChildExceptions.isNotEmpty())
            if (!possiblyCaught) {
              val deleteCatchQuickFix: LocalQuickFix =
                if (typesPresentation.size == 1) {
                  PhpDeleteCatchClauseQuickFix(catchIndex)
                } else {
                  PhpDeleteExceptionQuickFix(catchIndex, declaredExceptionIndex)
                }

              // single() expects the filtered type to hold exactly one class. Its short name goes
              // into the message.
              val exceptionPresentation = PhpLangUtil.toShortName(declaredExceptionType.types.single())
              holder.registerProblem(
                declaredException,
                PhpBundle.message("inspection.message.exception.never.thrown.in.corresponding.try.block", exceptionPresentation),
                ProblemHighlightType.LIKE_UNUSED_SYMBOL,
                deleteCatchQuickFix
              )
            }

            // Only exact and subtype matches are removed. Supertypes in
            // mightBeCaughtChildExceptions stay available for later types.
            thrownExceptions.removeAll(caughtExceptions)
            baseExceptions.removeAll(caughtExceptions)
          }
        }
      }

      /**
       * Converting to a set drops duplicate types before the clauses are matched.
       */
      private fun getThrownExceptions(scopeHolder: PhpScopeHolder, range: TextRange): MutableCollection<PhpType> {
        val exceptions = PhpThrownExceptionsAnalyzer.getExceptionClasses(scopeHolder, range, false)
        return exceptions.toMutableSet()
      }

      /**
       * Merges the throwable parts of the reference's type into one PhpType, which is empty when
       * none remain.
       */
      private fun getFilteredType(classRef: ClassReference): PhpType =
        PhpThrownExceptionsAnalyzer.filterNonThrowable(classRef.type, classRef.project).fold(PhpType()) { acc, it -> acc.add(it) }
    }
  }

  /**
   * The options pane holds only a link to the project's PHP analysis settings.
   */
  override fun getOptionsPane() = OptPane.pane(
    OptPane.settingLink(
      PhpBundle.message("exception.analysis.settings.path"),
      "reference.webide.settings.project.settings.php",
      PhpBundle.message("PhpProjectConfigurable.analysis")
    )
  )
}
