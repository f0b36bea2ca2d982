/*
 * Quick fix that adds a @throws tag naming the given exception type to a function's PHPDoc. It
 * supplies the three hooks PhpAddTagBaseQuickFix calls: the owning function, the doc comment to
 * edit, and the tag element.
 */
package com.jetbrains.php.lang.inspections.quickfix

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocThrowsTag
import com.jetbrains.php.lang.inspections.probablyBug.PhpUnhandledExceptionInspection
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.resolve.types.PhpType

class PhpAddThrowsTagQuickFix(private val exception: PhpType) : PhpAddTagBaseQuickFix<Function>() {
  override fun getTagName() = "@throws"

  /**
   * The !! asserts that the element sits inside a function, and the cast asserts that a doc
   * comment belongs to one; otherwise these calls throw.
   */
  public override fun getOwner(element: PsiElement): Function =
    if (element is PhpDocComment) element.owner as Function
    else PhpPsiUtil.getParentOfClass(element, Function::class.java)!!

  /**
   * Falls back to the doc comment that the inspection chooses for the enclosing function.
   */
  override fun getDocComment(element: PsiElement): PhpDocComment =
    (element as? PhpDocComment) ?: PhpUnhandledExceptionInspection.getDocCommentToAddException(
      PhpPsiUtil.getParentOfClass(element, Function::class.java)!!
    )!!

  public override fun getTag(project: Project, owner: Function, element: PsiElement): PsiElement {
    // The type is rendered relative to the function's use-operator scope, and a full doc comment
    // is parsed so that its @throws tag element can be extracted.
    val return_type = PhpDocUtil.getTypePresentation(project, exception, PhpCodeInsightUtil.findScopeForUseOperator(owner))
    val template = "/**\n* @throws ${return_type}\n*/"
    return PhpPsiElementFactory.createFromText(project, PhpDocThrowsTag::class.java, template)!!
  }
}
