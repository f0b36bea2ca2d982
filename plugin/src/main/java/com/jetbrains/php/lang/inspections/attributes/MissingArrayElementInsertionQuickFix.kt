/*
 * Quick fix that inserts a missing key into a PHP array literal as "'key' => ". The entry is added
 * after the last existing entry, or right after the opening token when the array is empty, and the
 * caret is then moved to the end of the new entry.
 */
package com.jetbrains.php.lang.inspections.attributes

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression
import com.jetbrains.php.lang.psi.elements.ArrayHashElement
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl

class MissingArrayElementInsertionQuickFix(private val pathDescriptor: String) : LocalQuickFix {
  private val key: String
    get() = pathDescriptor.substring(pathDescriptor.lastIndexOf(".") + 1)

  override fun getFamilyName(): String {
    return PhpBundle.message("intention.family.name.add.missing.array.key", key)
  }

  override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
    val literal = descriptor.psiElement as? ArrayCreationExpression
    if (literal != null) {

      // Parses a template array and reuses its only hash element as the node to insert.
      val creation = PhpPsiElementFactory.createPhpPsiFromText(literal.project, ArrayCreationExpressionImpl::class.java, "['${key}' => ]")
      val hashElement = PhpPsiUtil.getChildOfClass(creation, ArrayHashElement::class.java)
      if (hashElement != null) {
        val anchorElement = getAnchorElement(literal)
        if (anchorElement != null) {
          val newElement = literal.addAfter(hashElement, anchorElement)
          if (newElement != null) {
            repositionCaret(project, newElement)
          }
        }
      }
    }
  }

  private fun repositionCaret(project: Project, added: PsiElement) {
    val editor = FileEditorManager.getInstance(project).selectedTextEditor
    if (editor != null) {
      // The end offset of the inserted element leaves the caret just after "=>", ready for the
      // value.
      val caretOffset = added.textRange.endOffset
      editor.caretModel.moveToOffset(caretOffset)
    }
  }

  private fun getAnchorElement(literal: ArrayCreationExpression): PsiElement? {
    val lastHashElement = literal.hashElements.lastOrNull()
    if (lastHashElement != null) {

      return ensureComma(literal, lastHashElement)
    }
    // In an empty array the entry goes after the first child for short syntax, otherwise after the
    // child that follows it.
    return if (literal.isShortSyntax) {
      literal.firstChild
    }
    else {
      literal.firstChild.nextSibling
    }
  }

  private fun ensureComma(literal: ArrayCreationExpression, lastHashElement: ArrayHashElement): PsiElement {
    // A trailing comma that is already there is reused as the anchor; otherwise one is inserted so
    // the new entry is separated from the last one.
    return if (lastHashElement.nextSibling?.text?.endsWith(",") == true) {
      lastHashElement.nextSibling
    }
    else {
      literal.addAfter(PhpPsiElementFactory.createComma(lastHashElement.project), lastHashElement)
    }
  }
}
