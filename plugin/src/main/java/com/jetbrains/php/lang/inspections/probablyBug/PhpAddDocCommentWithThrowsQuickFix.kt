/*
 * Quick fix that attaches a PHPDoc comment to a function, with one @throws tag for each exception
 * the function throws but does not document. On invoke, createDocComment asks
 * PhpDocMissingThrowsInspection for the undocumented exceptions, renders them as tag lines and
 * parses the text into a PhpDocComment. PhpAddDocCommentFromBaseQuickFix then adds that comment to
 * the element. If the function has no undocumented exceptions, no comment is built and the fix
 * leaves the code unchanged.
 */
package com.jetbrains.php.lang.inspections.probablyBug

import com.intellij.codeInspection.LocalQuickFixOnPsiElement
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment
import com.jetbrains.php.lang.inspections.phpdoc.PhpAddDocCommentFromBaseQuickFix
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocMissingThrowsInspection
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.elements.Function

class PhpAddDocCommentWithThrowsQuickFix(containingFunction: Function) :
  LocalQuickFixOnPsiElement(containingFunction) {
  override fun getFamilyName(): String {
    return PhpBundle.message("intention.family.name.add.doc.tag.with.throws.tags")
  }

  override fun getText(): String {
    return familyName
  }

  override fun invoke(
    project: Project,
    file: PsiFile,
    startElement: PsiElement,
    endElement: PsiElement
  ) {
    // A null result means there were no tags to write, so the fix returns without touching the
    // PSI.
    val docComment: PhpDocComment = createDocComment() ?: return
    PhpAddDocCommentFromBaseQuickFix.addDocCommentForElement(startElement, docComment)
  }

  private fun createDocComment(): PhpDocComment? {
    // startElement is the function given to the constructor, so the cast relies on the element
    // still being a Function.
    val function = startElement as Function
    // Each type is rendered relative to the scope found for use operators, so names can follow
    // that scope's imports. Two exceptions A and B join into "* @throws A\n* @throws B".
    val tags = PhpDocMissingThrowsInspection.getAllUndocumentedExceptions(function)
      .map { PhpDocUtil.getTypePresentation(startElement.project, it, PhpCodeInsightUtil.findScopeForUseOperator(startElement)) }
      .joinToString("\n") { "* @throws $it" }
    if (tags.isEmpty()) return null
    return PhpPsiElementFactory.createPhpPsiFromText(
      startElement.project,
      PhpDocComment::class.java,
      "/**\n$tags\n*/ $tags"
    )
  }
}
