/*
 * Reports `exit` and `die` expressions that have no opening parenthesis and replaces each one with
 * a freshly parsed `exit()` or `die()`. The visitor and the fix both read the keyword through
 * keywordText, so the fix keeps whichever spelling was used. Both skip elements whose keyword
 * token cannot be found. Implementing CleanupLocalInspectionTool lets the fix run as part of code
 * cleanup.
 */
package com.jetbrains.php.lang.inspections.per3

import com.intellij.codeInspection.CleanupLocalInspectionTool
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.codeInspection.util.IntentionFamilyName
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandQuickFix
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.PhpExit
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

/**
 * Flags `exit` / `die` statements written without parentheses (`exit;`,
 * `die;`) and offers to add `()`.
 */
internal class PhpExitWithoutParensInspection : PhpInspection(), CleanupLocalInspectionTool {
    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor =
        object : PhpElementVisitor() {
            override fun visitPhpExit(exit: PhpExit) {
                // Any left-parenthesis child counts as parenthesized, so `exit(1)` and `exit()`
                // are both accepted.
                if (PhpPsiUtil.getChildOfType(exit, PhpTokenTypes.chLPAREN) != null) return
                val keywordExit = exit.keywordText() ?: return
                holder.registerProblem(
                    exit,
                    PhpBundle.message("inspection.php.exit.without.parens.description", keywordExit),
                    AddParensQuickFix,
                )
            }
        }

    private object AddParensQuickFix : PsiUpdateModCommandQuickFix() {
        override fun getFamilyName(): @IntentionFamilyName String =
            PhpBundle.message("per.3.add.parens.to.exit.or.die")

        override fun applyFix(project: Project, element: PsiElement, updater: ModPsiUpdater) {
            val exit = element as? PhpExit ?: return
            // Example: for `die;` the parsed text is `<?php die();`. The `<?php` opener is needed
            // so the snippet parses as PHP rather than inline HTML, and a failed parse leaves the
            // code unchanged.
            val keywordExit = exit.keywordText() ?: return
            // Re-parse a fresh `exit()`/`die()` statement to replace the bare one.
            val replacement = PhpPsiElementFactory.createFromText(project, PhpExit::class.java, "<?php $keywordExit();")
                ?: return
            exit.replace(replacement)
        }
    }
}
