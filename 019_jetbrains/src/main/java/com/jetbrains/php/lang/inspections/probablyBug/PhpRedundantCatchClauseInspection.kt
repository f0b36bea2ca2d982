/*
 * Flags a catch clause, or one type in a multi-type catch, whose exception is never thrown in the
 * matching try block, and offers a fix that deletes the clause or just that type. The visitor
 * collects the exceptions thrown inside the try statement's range, then walks the catches in
 * order. Each declared type claims the thrown exceptions it accepts, and those are removed from
 * the set. Later catches therefore see only what is left. Runtime exceptions and try blocks inside
 * closures are not reported.
 */
package com.jetbrains.php.lang.inspections.probablyBug

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.PhpIndex
import com.jetbrains.php.codeInsight.PhpScopeHolder
import com.jetbrains.php.config.PhpProjectConfigurable
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.inspections.PhpInspectionsUtil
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
import javax.swing.JComponent

class PhpRedundantCatchClauseInspection : PhpInspection() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PhpElementVisitor {
    return object : PhpElementVisitor() {

      override fun visitPhpTry(tryStatement: Try) {
        val catches = tryStatement.catchClauses
        if (catches.isEmpty()) {
          return
        }
        val scopeHolder = PhpPsiUtil.getScopeHolder(tryStatement as PsiElement) ?: return
        if (scopeHolder is Function && scopeHolder.isClosure) {
          return
        }
        val statement = tryStatement.statement
        if (statement == null) {
          return
        }
        val range = statement.textRange
        // This set is mutable because each checked catch type removes what it catches, so it
        // shrinks as the loop goes on.
        val thrownExceptions: MutableCollection<PhpType> = getThrownExceptions(scopeHolder, range)
        val project = statement.project
        val phpIndex = PhpIndex.getInstance(project)
        for (catchIndex in catches.indices) {
          val `c` = catches[catchIndex]
          // Each declared type keeps its position in the catch, for the fix, and its type with
          // non-throwable classes removed. Entries that filter down to empty are dropped and never
          // reported.
          val declaredExceptions = `c`.exceptionTypes
            .mapIndexed { i, it -> Triple(i, it, getFilteredType(it)) }
            .filter { !it.third.isEmpty }
          // Order matters here: the first type that accepts a thrown exception removes it from the
          // shared set.
          PhpTryCatchSurrounder.sortByHierarchy(declaredExceptions, { it.third }, project)
          for ((declaredExceptionIndex, declaredException, declaredExceptionType) in declaredExceptions) {
            // Runtime exceptions are never reported
            if (PhpDocRedundantThrowsInspection.isRuntime(declaredExceptionType, project)) {
              continue
            }
            val caughtExceptions = thrownExceptions.filter { e -> declaredExceptionType.isConvertibleFrom(e, phpIndex) }
            // For example, if the body throws A, the set is {A, Exception, Throwable}. In `catch
            // (A)` followed by another `catch (A)`, the first removes A, so the second finds
            // nothing to catch and is reported.
            if (thrownExceptions.isEmpty() || caughtExceptions.isEmpty()) {
              // A catch with only one usable type is deleted whole; otherwise only the type at its
              // original index is removed.
              val fix: LocalQuickFix =
                if (declaredExceptions.size == 1) PhpDeleteCatchClauseQuickFix(catchIndex) else PhpDeleteExceptionQuickFix(
                  catchIndex,
                  declaredExceptionIndex
                )
              val typePresentation = PhpLangUtil.toShortName(declaredExceptionType.types.single())
              val message =
                PhpBundle.message("inspection.message.exception.never.thrown.in.corresponding.try.block", typePresentation)
              holder.registerProblem(
                declaredException, message,
                ProblemHighlightType.LIKE_UNUSED_SYMBOL, fix
              )
            }
            thrownExceptions.removeAll(caughtExceptions)
          }
        }
      }

      private fun getThrownExceptions(
        scopeHolder: PhpScopeHolder,
        range: TextRange
      ): MutableCollection<PhpType> {
        val exceptionClasses = PhpThrownExceptionsAnalyzer.getExceptionClasses(
          scopeHolder, range, false
        )
        val thrownExceptions = exceptionClasses.toMutableSet()
        // Exception and Throwable are always added, so a broad catch has something to catch even
        // when the analyzer finds no explicit throw.
        thrownExceptions.add(PhpType.EXCEPTION)
        thrownExceptions.add(PhpType.THROWABLE)
        return thrownExceptions
      }

      private fun getFilteredType(classReference: ClassReference): PhpType {
        // The filtered class types are merged into a single PhpType.
        return PhpThrownExceptionsAnalyzer.filterNonThrowable(classReference.type, classReference.project).fold(PhpType()) { acc, e -> acc.add(e) }
      }
    }
  }

  /**
   * The options panel holds no settings of its own, only a link to the project's exception
   * analysis settings.
   */
  override fun createOptionsPanel(): JComponent {
    return PhpInspectionsUtil.createPanelWithSettingsLink(
      PhpBundle.message("exception.analysis.settings.path"),
      PhpProjectConfigurable::class.java,
      { it },
      PhpProjectConfigurable::openAnalysisTab
    )
  }
}
