/*
 * Reports PHP function calls, method references, new expressions and throw statements from which
 * exceptions escape uncaught. The visitor sends each such element to analyze. It skips injected
 * fragments and code inside closures, then gets the uncaught exception types from the companion's
 * getExceptionClasses. It removes those that the containing function documents with @throws or
 * @expectedException. If none remain, only an on-the-fly INFORMATION hint is shown; otherwise a
 * regular problem is registered. Quick fixes depend on the element kind, on whether a try
 * statement encloses it, and on there being exactly one undocumented type and an existing doc
 * comment.
 */
package com.jetbrains.php.lang.inspections.probablyBug

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.ide.DataManager
import com.intellij.lang.injection.InjectedLanguageManager
import com.intellij.openapi.util.Condition
import com.intellij.psi.PsiElement
import com.intellij.ui.HyperlinkLabel
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.inspections.PhpThrownExceptionsAnalyzer
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocMissingThrowsInspection
import com.jetbrains.php.lang.inspections.quickfix.PhpAddCatchClauseQuickFix
import com.jetbrains.php.lang.inspections.quickfix.PhpAddThrowsTagQuickFix
import com.jetbrains.php.lang.inspections.quickfix.PhpSurroundWithTryCatchQuickFix
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.FunctionReference
import com.jetbrains.php.lang.psi.elements.MethodReference
import com.jetbrains.php.lang.psi.elements.NewExpression
import com.jetbrains.php.lang.psi.elements.PhpThrow
import com.jetbrains.php.lang.psi.elements.Try
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

class PhpUnhandledExceptionInspection : PhpInspection() {

    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PhpElementVisitor {

        return object : PhpElementVisitor() {
            override fun visitPhpMethodReference(reference: MethodReference) {
                analyze(reference)
            }

            override fun visitPhpFunctionCall(reference: FunctionReference) {
                analyze(reference)
            }

            override fun visitPhpNewExpression(expression: NewExpression) {
                analyze(expression)
            }

            override fun visitPhpThrow(throwStatement: PhpThrow) {
                analyze(throwStatement)
            }

            /**
             * Shared entry point for the four visit methods, so every element kind is filtered and
             * classified the same way.
             */
            private fun analyze(e: PsiElement) {
                if (isInjectedFragment(e)) {
                    return
                }
                // This is the nearest enclosing function. It is null for top-level file code, and
                // then every uncaught exception counts as undocumented.
                val containingFunction = PhpPsiUtil.getParentByCondition(e, Function.INSTANCEOF) as Function?
                if (containingFunction != null && containingFunction.isClosure) {
                    return
                }
                // An empty set means nothing escapes, so nothing is registered.
                val uncaughtExceptions = getExceptionClasses(e)
                if (uncaughtExceptions.isNotEmpty()) {
                    val message = getMessage(uncaughtExceptions, containingFunction, isOnTheFly)
                    val undocumentedExceptions = getUndocumentedExceptions(uncaughtExceptions, containingFunction)
                    // In batch runs (isOnTheFly false), fully documented elements produce no
                    // problem at all.
                    if (undocumentedExceptions.isEmpty()) {
                        // Everything is documented: only show an editor-level hint
                        if (isOnTheFly) {
                            // An empty set is passed so that no add-throws-tag fix is offered when
                            // everything is already documented.
                            val fixes = getFixes(e, emptySet(), containingFunction)
                            holder.registerProblem(e, message, ProblemHighlightType.INFORMATION, *fixes)
                        }
                    } else {
                        val fixes = getFixes(e, undocumentedExceptions, containingFunction)
                        holder.registerProblem(e, message, *fixes)
                    }
                }
            }

            private fun isInjectedFragment(receiver: PsiElement): Boolean {
                return InjectedLanguageManager.getInstance(receiver.project).isInjectedFragment(receiver.containingFile)
            }

            private fun getUndocumentedExceptions(
                uncaughtExceptions: Set<PhpType>,
                containingFunction: Function?
            ): Collection<PhpType> {
                return if (containingFunction != null) {
                    val docExceptions = ArrayList<PhpType>()
                    for (throwsTag in PhpDocUtil.collectTagsConsideringInheritance(containingFunction, "@throws")) {
                        docExceptions.add(throwsTag.type)
                    }
                    // Exceptions declared via @expectedException also count as documented
                    val docComment = containingFunction.docComment
                    if (docComment != null) {
                        val tagElements = docComment.getTagElementsByName("@expectedException")
                        // getTagElementsByName is checked for null before iterating.
                        if (tagElements != null) {
                            for (tag in tagElements) {
                                docExceptions.add(tag.type)
                            }

                        }
                    }
                    PhpDocMissingThrowsInspection.getUndocumentedExceptions(uncaughtExceptions, containingFunction, docExceptions).toList()
                } else {
                    uncaughtExceptions
                }
            }

            private fun getMessage(
                uncaughtExceptions: Set<PhpType>,
                containingFunction: Function?,
                onTheFly: Boolean
            ): String {
                // Example: exactly one uncaught type in the editor gives "Unhandled " plus the
                // type name relativized to the function's namespace (null namespace at top level).
                // Two types, or any batch run, give the generic plural text.
                return if (uncaughtExceptions.size == 1 && onTheFly) {
                    "Unhandled ${uncaughtExceptions.single().toStringRelativized(containingFunction?.namespaceName)}"
                } else {
                    "Unhandled exceptions"
                }
            }

            /**
             * Builds fixes in a fixed order: add-catch, surround-with-try, then add-throws-tag. A
             * throw statement gets no try-related fixes.
             */
            private fun getFixes(
                e: PsiElement,
                undocumentedExceptions: Collection<PhpType>,
                containingFunction: Function?
            ): Array<LocalQuickFix> {
                val fixes = ArrayList<LocalQuickFix>()
                if (e !is PhpThrow) {
                    // Add-catch is offered only when some try statement is among the element's
                    // ancestors; surround-with-try is always offered for non-throw elements.
                    if (PhpPsiUtil.getParentByCondition<PsiElement>(e, Condition<PsiElement> { it is Try }) != null) {
                        fixes.add(PhpAddCatchClauseQuickFix.INSTANCE)
                    }
                    fixes.add(PhpSurroundWithTryCatchQuickFix.INSTANCE)
                }
                // Example: two undocumented types, or a function with no doc comment, give no
                // throws-tag fix, because the fix takes one type and needs a comment to edit.
                if (undocumentedExceptions.size == 1 && containingFunction?.docComment != null) {
                    fixes.add(PhpAddThrowsTagQuickFix(undocumentedExceptions.single()))
                }
                return fixes.toTypedArray()
            }

        }
    }

    /**
     * The options panel holds only a link at the top. Clicking it fetches the data context of the
     * focused component and, once it is ready, hands it to the consumer supplied by
     * PhpDocMissingThrowsInspection.
     */
    override fun createOptionsPanel(): JComponent {
        val settingsLink = HyperlinkLabel(PhpBundle.message("exception.analysis.settings.path"))
        settingsLink.addHyperlinkListener(object : HyperlinkListener {
            override fun hyperlinkUpdate(event: HyperlinkEvent?) {
                DataManager.getInstance().dataContextFromFocus.doWhenDone(PhpDocMissingThrowsInspection.getConsumer())
            }
        })
        return JPanel().apply {
            layout = BorderLayout()
            add(settingsLink, BorderLayout.NORTH)
        }
    }

    companion object {
        /** Matches a try statement, for finding the one around an element. */
        @JvmField
        val tryStatementCondition: Condition<PsiElement> = Condition<PsiElement> { it is Try }

        /** The doc comment a @throws tag for the function's exceptions goes into: the function's own one. */
        @JvmStatic
        fun getDocCommentToAddException(function: Function): PhpDocComment? = function.docComment

        /**
         * Only function references, new expressions and throw statements are examined. The
         * analyzer is asked for exceptions thrown within the element's text range inside its scope
         * holder. Any other element kind, or a missing scope holder, yields an empty set.
         */
        fun getExceptionClasses(receiver: PsiElement): Set<PhpType> {
            if (receiver is FunctionReference || receiver is NewExpression || receiver is PhpThrow) {
                val scope = PhpPsiUtil.getScopeHolder(receiver)
                if (scope != null) {
                    return PhpThrownExceptionsAnalyzer.getExceptionClasses(scope, receiver.textRange, null, true, true)
                }
            }
            return emptySet()
        }

    }

}
