/*
 * Reports catch-clause exception types that the matching PHP try block never throws, with a quick
 * fix that deletes either the whole clause or just that type. For each try statement, the visitor
 * gathers the exceptions thrown in the try body within its enclosing scope into one mutable set.
 * It then checks every catch clause's throwable types in hierarchy order. Each match removes the
 * thrown types it covers, so a later clause cannot claim types an earlier one already took.
 * Runtime exception types are never reported.
 */
package com.jetbrains.php.lang.inspections.probablyBug

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.ide.DataManager
import com.intellij.openapi.util.TextRange
import com.intellij.ui.HyperlinkLabel
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.PhpIndex
import com.jetbrains.php.codeInsight.PhpScopeHolder
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.inspections.PhpThrownExceptionsAnalyzer
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocMissingThrowsInspection
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocRedundantThrowsInspection
import com.jetbrains.php.lang.inspections.quickfix.PhpDeleteCatchClauseQuickFix
import com.jetbrains.php.lang.inspections.quickfix.PhpDeleteExceptionQuickFix
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ClassReference
import com.jetbrains.php.lang.psi.elements.Try
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor
import com.jetbrains.php.surroundWith.PhpTryCatchSurrounder
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

class PhpRedundantCatchClauseInspection : PhpInspection() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PhpElementVisitor {
    return object : PhpElementVisitor() {
      override fun visitPhpTry(tryStatement: Try) {
        val catches = tryStatement.catchClauses
        if (catches.isEmpty()) {
          return
        }

        val scopeHolder = PhpPsiUtil.getScopeHolder(tryStatement) ?: return
        val statement = tryStatement.statement ?: return

        // One set is shared across every catch clause of this try, and removals carry over from
        // one clause to the next.
        val thrownExceptions = getThrownExceptions(scopeHolder, statement.textRange)
        val project = statement.project
        val index = PhpIndex.getInstance(project)

        for (catchIndex in catches.indices) {
          val c = catches[catchIndex]

          val declaredExceptions = c.exceptionTypes
              .mapIndexed { declaredExceptionIndex, declaredException ->
                Triple(declaredExceptionIndex, declaredException, getFilteredType(declaredException))
              }
              .filter { triple -> !triple.third.isEmpty }

          // Sorting by hierarchy decides which declared type gets the first chance to take a
          // thrown type from the shared set.
          PhpTryCatchSurrounder.sortByHierarchy(declaredExceptions, { triple -> triple.third }, project)
          for ((declaredExceptionIndex, declaredException, declaredExceptionType) in declaredExceptions) {
            if (PhpDocRedundantThrowsInspection.isRuntime(declaredExceptionType, project)) {
              continue
            }

            // A thrown type counts as caught when the declared type is convertible from it. For
            // example, if the try body throws FooException, a catch of FooException removes it,
            // and a later catch of FooException finds nothing left and is reported.
            val caughtExceptions = thrownExceptions.filter { declaredExceptionType.isConvertibleFrom(it, index) }
            if (!thrownExceptions.isEmpty() && !caughtExceptions.isEmpty()) {
              thrownExceptions.removeAll(caughtExceptions)
              continue
            }

            val fix: LocalQuickFix
            // The size is taken after non-throwable types are filtered out, so a clause left with
            // one throwable type is deleted whole.
            if (declaredExceptions.size == 1) {
              fix = PhpDeleteCatchClauseQuickFix(catchIndex)
            } else {
              fix = PhpDeleteExceptionQuickFix(catchIndex, declaredExceptionIndex)
            }

            val typePresentation = PhpLangUtil.toShortName(declaredExceptionType.types.single())
            val message = "Exception '$typePresentation' is never thrown in the corresponding try block"
            holder.registerProblem(declaredException, message, ProblemHighlightType.LIKE_UNUSED_SYMBOL, fix)
          }
        }
      }

      private fun getThrownExceptions(scopeHolder: PhpScopeHolder, range: TextRange): MutableCollection<PhpType> {
        val exceptionClasses = PhpThrownExceptionsAnalyzer.getExceptionClasses(scopeHolder, range, false)
        val thrownExceptions = exceptionClasses.toMutableSet()
        // Adding both base types lets the first catch of Exception or Throwable in this try match
        // even when the analyzer finds nothing thrown.
        thrownExceptions.add(PhpType.EXCEPTION)
        thrownExceptions.add(PhpType.THROWABLE)
        return thrownExceptions
      }

      private fun getFilteredType(classReference: ClassReference): PhpType {
        val collection = PhpThrownExceptionsAnalyzer.filterNonThrowable(classReference.type, classReference.project)
        // Merges the throwable names into one PhpType; if none remain, the result is empty and the
        // caller drops that entry.
        return collection.fold(PhpType()) { accumulator, name -> accumulator.add(name) }
      }
    }
  }

  override fun createOptionsPanel(): JComponent {
    val settingsLink = HyperlinkLabel(PhpBundle.message("exception.analysis.settings.path"))
    // On click, the hyperlink passes the data context of the focused component to a consumer from
    // PhpDocMissingThrowsInspection.
    settingsLink.addHyperlinkListener({
      DataManager.getInstance().dataContextFromFocus.doWhenDone(PhpDocMissingThrowsInspection.getConsumer())
    })

    val panel = JPanel()
    panel.layout = BorderLayout()
    panel.add(settingsLink, BorderLayout.NORTH)
    return panel
  }
}
