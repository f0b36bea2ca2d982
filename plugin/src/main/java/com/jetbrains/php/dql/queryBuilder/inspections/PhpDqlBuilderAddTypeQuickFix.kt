package com.jetbrains.php.dql.queryBuilder.inspections

import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandAction
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment
import com.jetbrains.php.lang.psi.PhpPsiElementFactory

internal class PhpDqlBuilderAddTypeQuickFix(element: PsiElement) : PsiUpdateModCommandAction<PsiElement>(element) {
    override fun getFamilyName(): String {
        return PhpBundle.message("inspection.php.dql.builder.unknown.model.quickfix.family.name")
    }

    override fun invoke(context: ActionContext, element: PsiElement, updater: ModPsiUpdater) {
        val comment = PhpPsiElementFactory.createPhpPsiFromText(
            context.project(), PhpDocComment::class.java, "/** @type MODEL */",
        )
        // The comment is inserted right after the argument, inside the same parent.
        val added = element.parent.addAfter(comment, element)
        // select the "MODEL" placeholder inside the added comment
        updater.select(TextRange.create(0, 5).shiftRight(added.textRange.endOffset - 8))
    }
}
