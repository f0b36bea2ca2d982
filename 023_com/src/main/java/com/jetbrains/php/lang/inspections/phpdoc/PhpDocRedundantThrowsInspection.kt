/*
 * Reports @throws tags in the PHPDoc of functions and non-abstract methods when the declared
 * exception does not fit what the body can throw. For each function the visitor builds the set of
 * thrown exception classes once. It then checks every @throws tag against that set and against the
 * project's unchecked exception list. Each report offers a fix that deletes the tag and moves the
 * caret to what followed it, plus the shared doc-update fix. The options panel only holds a link
 * to the exception analysis settings.
 */
package com.jetbrains.php.lang.inspections.phpdoc

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.project.Project
import com.intellij.psi.util.PsiUtilBase
import com.intellij.ui.HyperlinkLabel
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.PhpIndex
import com.jetbrains.php.codeInsight.PhpScopeHolder
import com.jetbrains.php.config.PhpAnalysisConfiguration
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocThrowsTag
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.inspections.PhpThrownExceptionsAnalyzer
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.resolve.types.PhpType
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor
import com.intellij.ide.DataManager
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

class PhpDocRedundantThrowsInspection : PhpInspection() {
    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PhpElementVisitor {
        return object : PhpElementVisitor() {

            /**
             * Abstract methods have no body to analyse, so their tags are never reported; other
             * methods get the same check as plain functions.
             */
            override fun visitPhpMethod(method: Method) {
                if (method.isAbstract) {
                    return
                }
                visitPhpFunction(method)
            }

            override fun visitPhpFunction(function: Function) {
                // Functions without a doc comment have nothing to check.
                val docComment = function.docComment ?: return

                // Computed once per function and reused for every tag in the loop.
                val thrownExceptions = getThrownExceptions(function)

                val p = function.project
                val index = PhpIndex.getInstance(p)
                for (throwsTag in getThrowsTags(docComment)) {
                    if (throwsTag !is PhpDocThrowsTag) {
                        return
                    }
                    val declaredException = getException(throwsTag)
                    // A tag is left alone only when the thrown set is not empty and the declared
                    // type is either unchecked by configuration or accepts the thrown set; every
                    // other tag is reported.
                    if (!thrownExceptions.isEmpty && (isRuntime(declaredException, p) || declaredException.isConvertibleFrom(thrownExceptions, index))) {
                        continue
                    }

                    // The message lists the short names of every class in the declared type,
                    // joined with '|'; an empty type gives an empty name.
                    holder.registerProblem(
                        throwsTag,
                        "Exception '${declaredException.types.joinToString("|") { PhpLangUtil.toShortName(it) }}' is never thrown in the function",
                        PhpRemoveThrowsTagQuickFix.INSTANCE,
                        PhpDocSignatureInspection.UPDATE_PHP_DOC_QUICK_FIX
                    )
                }

            }

            /**
             * Folds the analyzer's exception classes into one type and then always adds the base
             * Exception and Throwable types, so a tag declaring either base type can match.
             */
            private fun getThrownExceptions(receiver: PhpScopeHolder): PhpType =
                PhpThrownExceptionsAnalyzer.getExceptionClasses(receiver, null, false)
                    .fold(PhpType()) { result, it ->
                        result.add(it)
                    }.add(PhpType.EXCEPTION).add(PhpType.THROWABLE)

            private fun getThrowsTags(docComment: PhpDocComment) = docComment.getTagElementsByName("@throws")

            /**
             * Uses the first doc type child of the tag, with non-throwable classes filtered out; a
             * tag with no type, or a type that resolves to null, yields the empty type.
             */
            private fun getException(receiver: PhpDocThrowsTag): PhpType {
                val childByCondition = PhpPsiUtil.getChildByCondition<PhpDocType?>(receiver, PhpDocType.INSTANCEOF)
                if (childByCondition != null) {
                    val type = childByCondition.type
                    if (type != null) {
                        return PhpThrownExceptionsAnalyzer.filterNonThrowable(type, receiver.project)
                            .fold(PhpType()) { result, it ->
                                result.add(it)
                            }
                    }
                }
                return PhpType.EMPTY
            }
        }
    }

    override fun createOptionsPanel(): JComponent {

        val confPathLabel = HyperlinkLabel(PhpBundle.message("exception.analysis.settings.path"))
        // On click, passes the data context of the focused component to the consumer shared with
        // PhpDocMissingThrowsInspection once that context is ready.
        confPathLabel.addHyperlinkListener(object : HyperlinkListener {
            override fun hyperlinkUpdate(e: HyperlinkEvent) {
                DataManager.getInstance().getDataContextFromFocus().doWhenDone(PhpDocMissingThrowsInspection.getConsumer())
            }
        })
        val mainPanel = JPanel()
        mainPanel.setLayout(BorderLayout())
        mainPanel.add(confPathLabel, BorderLayout.NORTH)
        return mainPanel
    }

    private class PhpRemoveThrowsTagQuickFix : LocalQuickFix {
        override fun getFamilyName() = "Remove @throws tag"

        override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
            val tag = descriptor.psiElement as? PhpDocThrowsTag ?: return
            // Taken before the deletion so the caret can later be moved to what followed the tag.
            val next = tag.nextPsiSibling
            // Falls back to the tag itself when it is the parent's last child, so the range still
            // ends inside the parent.
            val last = tag.nextSibling ?: tag

            // Removes the tag together with the whitespace before it and the sibling after it
            tag.parent.deleteChildRange(PhpPsiUtil.getPrevSiblingIgnoreWhitespace(tag, true), last)

            if (next != null) {
                // If no editor is open for the element, the caret is left where it is.
                val editor = PsiUtilBase.findEditor(next) ?: return
                editor.caretModel.moveToOffset(next.textOffset)
                editor.scrollingModel.scrollToCaret(ScrollType.RELATIVE)
            }
        }

        companion object {
            /**
             * The fix keeps no state, so one instance serves every reported problem.
             */
            val INSTANCE = PhpRemoveThrowsTagQuickFix()
        }
    }

    companion object {
        /**
         * True when any class in the configured unchecked exceptions accepts the declared type by
         * the index. For example, with \LogicException configured, a declared
         * \InvalidArgumentException counts as unchecked. An empty configuration list always gives
         * false.
         */
        fun isRuntime(receiver: PhpType, project: Project): Boolean {
            val configuration = PhpAnalysisConfiguration.getInstance(project)
            val index = PhpIndex.getInstance(project)

            return configuration.uncheckedExceptions.any {
                PhpType().add(it).isConvertibleFrom(receiver, index)
            }
        }
    }

}
