/*
 * Backend doc comment generation that builds the comment through
 * PhpDocCommentGenerator.constructDocComment with its flag argument set to true; the result may be
 * null.
 */
package com.jetbrains.php.lang.editor.enterHandlers

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocCommentGenerator

/**
 * Backend [PhpDocEnterHandler], used in pair with [BackendPhpEnterHandlerAdapter].
 */
class BackendPhpDocEnterHandler : PhpDocEnterHandler() {
  override fun generateDocComment(project: Project, target: PsiElement): PhpDocComment? =
    PhpDocCommentGenerator.constructDocComment(project, target, true)
}
