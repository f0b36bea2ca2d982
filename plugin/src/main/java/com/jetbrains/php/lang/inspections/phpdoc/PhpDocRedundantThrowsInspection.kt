/*
 * Reports @throws entries in a PHPDoc comment that name exceptions the function body never throws,
 * and offers fixes that remove them. The visitor skips abstract methods. For any other function
 * with @throws tags it collects the thrown exceptions, gives up if any of them is ambiguous, and
 * merges the resulting classes into one PhpType. Each doc type in each tag is checked against that
 * set. Types matching an unchecked exception from the project's analysis configuration are never
 * reported.
 */
package com.jetbrains.php.lang.inspections.phpdoc

import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.codeInspection.options.OptPane
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.PhpIndex
import com.jetbrains.php.config.PhpAnalysisConfiguration
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocThrowsTag
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.inspections.PhpThrownExceptionsAnalyzer
import com.jetbrains.php.lang.inspections.exception.PhpExceptionAnalysisService
import com.jetbrains.php.lang.psi.PhpCodeEditUtil
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpDocRedundantThrowsInspection : PhpInspection() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PhpElementVisitor {
    return object : PhpElementVisitor() {
      override fun visitPhpMethod(method: Method) {
        // Abstract methods have no body to analyse, so their @throws tags are not checked.
        if (method.isAbstract) {
          return
        }
        visitPhpFunction(method)
      }

      override fun visitPhpFunction(function: Function) {
        val docComment = function.docComment ?: return
        val throwsTags = getThrowsTags(docComment).filterIsInstance<PhpDocThrowsTag>()
        if (throwsTags.isEmpty()) return

        val thrownExceptionItems = PhpExceptionAnalysisService.getThrownExceptions(function, null, null, false)
        // An ambiguous item means the thrown set cannot be relied on, so nothing in this function
        // is reported.
        if (thrownExceptionItems.any { it.isAmbiguous }) return

        val thrownExceptions = PhpThrownExceptionsAnalyzer.getExceptionClasses(function, false, thrownExceptionItems)
          .map { it.exception }
          .fold(PhpType()) { acc, it -> acc.add(it) }

        for (throwsTag in throwsTags) {
          val docTypes = PhpPsiUtil.getChildren<PhpDocType>(throwsTag, PhpDocType.INSTANCEOF)
          val notThrownDocTypes = docTypes.filter { exceptionIsNotThrown(it, thrownExceptions) }

          if (notThrownDocTypes.isNotEmpty()) {
            // Example: for "@throws A|B" where neither is thrown, one problem "A|B" goes on the
            // whole tag with a remove-tag fix. If only B is unthrown, the problem goes on B alone,
            // with a fix that deletes just that type.
            if (notThrownDocTypes.size == docTypes.size) {
              val message = PhpBundle.message("php.exception.is.never.thrown", notThrownDocTypes.joinToString("|") { exceptionPresentableName(it) })
              holder.registerProblem(throwsTag, message, PhpRemoveThrowsTagQuickFix(throwsTag), PhpDocSignatureInspection.UPDATE_PHP_DOC_QUICK_FIX)
            }
            else {
              for (notThrownDocType in notThrownDocTypes) {
                val m = PhpBundle.message("php.exception.is.never.thrown", exceptionPresentableName(notThrownDocType))

                holder.registerProblem(notThrownDocType, m, PhpExceptionFromThrowsTagQuickFix(notThrownDocType), PhpDocSignatureInspection.UPDATE_PHP_DOC_QUICK_FIX)
              }
            }
          }
        }
      }

      /**
       * Takes the short name of the one class left after filtering, so the doc type must resolve
       * to exactly one throwable here.
       */
      private fun exceptionPresentableName(docType: PhpDocType): String = PhpLangUtil.toShortName(getException(docType).types.single())

      private fun exceptionIsNotThrown(docType: PhpDocType, actualThrownExceptions: PhpType): Boolean {
        val declaredException = getException(docType)
        val index = PhpIndex.getInstance(docType.project)
        // Adding Exception and Throwable means a declared \Exception or \Throwable, or any
        // supertype of them, passes the second check and is never reported, even when nothing is
        // thrown.
        val possibleThrownException = PhpType().add(PhpType.EXCEPTION).add(PhpType.THROWABLE).add(actualThrownExceptions)

        // A type is reported only if all three hold. It is not unchecked. It is not a supertype of
        // anything thrown: declaring Base is kept when Child is thrown. And either nothing is
        // thrown, or it is not a subtype of a thrown type: declaring Child is kept when Base is
        // thrown.
        return !declaredException.isRuntime(docType.project) &&
               !declaredException.isConvertibleFrom(possibleThrownException, index) &&
               (actualThrownExceptions.isEmpty || !actualThrownExceptions.isConvertibleFrom(declaredException, index))
      }

      private fun getThrowsTags(docComment: PhpDocComment) = docComment.getTagElementsByName("@throws")

      /**
       * Drops non-throwable parts of the doc type and folds what remains into a single PhpType.
       */
      private fun getException(docType: PhpDocType): PhpType =
        PhpThrownExceptionsAnalyzer.filterNonThrowable(docType.type, docType.project).fold(PhpType()) { acc, it -> acc.add(it) }
    }
  }

  internal class PhpRemoveThrowsTagQuickFix(throwsTag: PhpDocThrowsTag) : LocalQuickFixAndIntentionActionOnPsiElement(throwsTag) {
    override fun getText(): String {
      return PhpBundle.message("php.remove.throws.tag")
    }

    override fun getFamilyName(): String {
      return text
    }

    override fun invoke(project: Project, file: PsiFile, editor: Editor?, throwsTag: PsiElement, element: PsiElement) {
      if (throwsTag !is PhpDocThrowsTag) return

      // The following sibling is captured before deletion so the caret can move to it afterwards.
      val next = throwsTag.nextPsiSibling
      val last = throwsTag.nextSibling ?: throwsTag
      // The deleted range runs from the previous non-whitespace sibling through the tag's next
      // sibling, or through the tag itself when it is last.
      throwsTag.parent.deleteChildRange(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(throwsTag, true), last)

      if (editor != null && next != null) {
        editor.caretModel.moveToOffset(next.textOffset)
        editor.scrollingModel.scrollToCaret(ScrollType.RELATIVE)
      }
    }
  }

  internal class PhpExceptionFromThrowsTagQuickFix(docType: PhpDocType) :
    LocalQuickFixAndIntentionActionOnPsiElement(docType) {

    override fun getFamilyName(): String {
      return text
    }

    override fun getText(): String {
      // Falls back to a plain word when the stored element is no longer valid.
      val exceptionName = myStartElement.element?.text ?: "exception"
      return PhpBundle.message("php.remove.exception.from.throws", exceptionName)
    }

    override fun invoke(project: Project, file: PsiFile, editor: Editor?,
                        startElement: PsiElement, endElement: PsiElement) {
      // Removes the doc type together with an adjacent DOC_PIPE token, so the remaining union
      // keeps its separators consistent.
      PhpCodeEditUtil.removeStatementWithDelivery(startElement, PhpDocTokenTypes.DOC_PIPE)
    }
  }

  /**
   * The only option is a link to the project's PHP analysis settings, where the unchecked
   * exceptions are configured.
   */
  override fun getOptionsPane(): OptPane {
    return OptPane.pane(
      OptPane.settingLink(PhpBundle.message("exception.analysis.settings.path"),
                          "reference.webide.settings.project.settings.php",
                          PhpBundle.message("PhpProjectConfigurable.analysis"))
    )
  }

  companion object {
    /**
     * True when the receiver is one of the configured unchecked exceptions or a subclass of one;
     * each configured name is wrapped in its own PhpType for the check.
     */
    fun PhpType.isRuntime(project: Project): Boolean {
      val configuration = PhpAnalysisConfiguration.getInstance(project)
      val index = PhpIndex.getInstance(project)
      return configuration.uncheckedExceptions.any { PhpType().add(it).isConvertibleFrom(this, index) }
    }
  }
}
