/*
 * Adds catch clauses to the enclosing try statement for the exception types that
 * PhpUnhandledExceptionInspection.getExceptionClasses reports for the nearest thrown-range holder
 * around the element. A throwaway try statement is built as text, and its parsed catch clauses are
 * copied into the real try. Referenced classes are then imported, and the caret moves to the first
 * new exception type.
 */
package com.jetbrains.php.lang.inspections.quickfix

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.inspections.probablyBug.PhpUnhandledExceptionInspection
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Catch
import com.jetbrains.php.lang.psi.elements.ClassReference
import com.jetbrains.php.lang.psi.elements.Try
import com.jetbrains.php.surroundWith.PhpTryCatchSurrounder

class PhpAddCatchClauseQuickFix(element: PsiElement) : LocalQuickFixAndIntentionActionOnPsiElement(element) {
  override fun getText() = PhpBundle.message("add.catch.clause.quick.fix")

  override fun getFamilyName() = getText()

  override fun invoke(project: Project, file: PsiFile, editor: Editor?, element: PsiElement, endElement: PsiElement) {
    // Both lookups return silently when no matching ancestor exists, and so does an empty
    // exception list, which leaves the file untouched.
    val tryStatement = PhpPsiUtil.getParentByCondition(element, PhpUnhandledExceptionInspection.tryStatementCondition) as Try? ?: return
    val thrownRangeHolder = PhpPsiUtil.getParentByCondition(element, false, PhpUnhandledExceptionInspection.thrownRangeHolderCondition) ?: return
    val exceptionClasses = PhpUnhandledExceptionInspection.getExceptionClasses(thrownRangeHolder)
    if (exceptionClasses.isEmpty()) return

    // The catches are emitted in the order sortByHierarchy returns, so that order is the order
    // they appear in the try statement.
    val sortedExceptionClasses = PhpTryCatchSurrounder.sortByHierarchy(ArrayList(exceptionClasses), project)
    // With sorted types \A and \B the text becomes "try{}catch(\A $e){}catch(\B $e){}"; the "$" is
    // escaped so Kotlin does not treat $e as a template. single() requires each PhpType to hold
    // exactly one type.
    val template = StringBuilder("try{}")
    for (exception in sortedExceptionClasses) {
      val fqn = exception.types.single()
      template.append("catch(").append(fqn).append(" \$e){}")
    }
    val catches = (PhpPsiElementFactory.createStatement(project, template.toString()) as Try).catchClauses
    val insertedCatches = ArrayList<Catch>()
    val finallyBlock = tryStatement.finallyBlock
    // Catches go before an existing finally block, or are appended otherwise; the add calls return
    // the copies placed in the tree, and those are what get collected.
    for (c in catches) {
      val insertedCatch =
        if (finallyBlock != null) tryStatement.addBefore(c, finallyBlock)
        else tryStatement.add(c)
      insertedCatches.add(insertedCatch as Catch)
    }
    PhpTryCatchSurrounder.importClassReferences(tryStatement, insertedCatches)

    if (editor != null && insertedCatches.isNotEmpty()) {
      // Points the caret at the first exception type of the first inserted catch.
      val classReference = insertedCatches.first().exceptionTypes.first() as ClassReference
      val offset = classReference.textOffset
      editor.caretModel.moveToOffset(offset)
      editor.scrollingModel.scrollToCaret(ScrollType.RELATIVE)
    }
  }
}
