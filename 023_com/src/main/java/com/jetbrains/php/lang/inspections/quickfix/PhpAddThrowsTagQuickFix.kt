/*
 * Supplies PhpAddTagBaseQuickFix with the tag name and a newly parsed @throws doc tag for a given
 * function. The stored exception type is written the way it should read from that function's scope
 * for use statements.
 */
package com.jetbrains.php.lang.inspections.quickfix

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocThrowsTag
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.resolve.types.PhpType

class PhpAddThrowsTagQuickFix(private val exception: PhpType) : PhpAddTagBaseQuickFix() {
    override fun getTagName() = "@throws"

    override fun getTag(project: Project, owner: Function): PsiElement {
        val typePresentation = PhpDocUtil.getTypePresentation(project, exception, PhpCodeInsightUtil.findScopeForUseOperator(owner))
        // The tag is wrapped in a doc comment so that the text parses as a doc tag, and the
        // factory then picks out the PhpDocThrowsTag from it.
        val tagText = "/**\n* @throws $typePresentation\n*/"
        return PhpPsiElementFactory.createFromText(project, PhpDocThrowsTag::class.java, tagText)!!
    }
}
