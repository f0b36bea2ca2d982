/*
 * Flags PHP opening tags that spell the lowercase tag in some other letter case, such as `<?PHP`,
 * and offers a fix that replaces the token with a newly built lowercase one. The visitor runs the
 * private predicate on each element it visits. It registers the problem on the tag token itself,
 * and the quick fix receives and replaces that same token.
 */
package com.jetbrains.php.lang.inspections.per3

import com.intellij.codeInspection.CleanupLocalInspectionTool
import com.intellij.codeInspection.ProblemsHolder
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
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpLowerCasePhpTagInspection : PhpInspection(), CleanupLocalInspectionTool {
    companion object {
        private const val LOWERCASE_TAG = "<?php"
    }

    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
        return object : PhpElementVisitor() {
            override fun visitElement(element: PsiElement) {
                if (isNonLowerCasePhpTag(element)) {
                    holder.registerProblem(
                        element,
                        PhpBundle.message("inspection.php.lower.case.php.tag.description"),
                        LowerCasePhpTagQuickFix
                    )
                }
            }
        }
    }

    private fun isNonLowerCasePhpTag(element: PsiElement): Boolean {
        if (!PhpPsiUtil.isOfType(element, PhpTokenTypes.PHP_OPENING_TAG)) {
            return false
        }

        // All three tests must hold: the length must equal that of `<?php` (so `<?=` fails), the
        // text must match ignoring case, and it must not already be exact. For example `<?Php`
        // passes, while `<?php` fails the last test.
        return element.text.let { it.length == LOWERCASE_TAG.length
            && it.regionMatches(0, LOWERCASE_TAG, 0, LOWERCASE_TAG.length, ignoreCase = true)
            && element.text != LOWERCASE_TAG
        }
    }

    private object LowerCasePhpTagQuickFix : PsiUpdateModCommandQuickFix() {
        override fun getFamilyName(): String = PhpBundle.message("per.3.make.php.tag.lower.case")

        override fun applyFix(project: Project, element: PsiElement, updater: ModPsiUpdater) {
            // If the factory returns null, no replacement is made and the tag is left unchanged.
            PhpPsiElementFactory.createFromText(project, PhpTokenTypes.PHP_OPENING_TAG, LOWERCASE_TAG)
                ?.let(element::replace)
        }
    }
}
