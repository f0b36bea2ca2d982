/*
 * Quick fix that marks a missing array-shape key as optional wherever that shape is declared. The
 * companion resolver maps the flagged array literal and a dot-separated key path to declaring key
 * elements in writable files. applyFix then edits each of them.
 */
package com.jetbrains.php.lang.inspections.attributes

import com.intellij.codeInsight.intention.preview.IntentionPreviewUtils
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression
import java.util.LinkedList

class MakeArrayShapeEntryOptionalQuickFix(private val pathDescriptor: String) : LocalQuickFix {
  override fun getFamilyName(): String {
    return PhpBundle.message("intention.family.name.mark.missing.array.key.as.optional", pathDescriptor)
  }

  override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
    // In intention preview mode the fix makes no changes.
    if (IntentionPreviewUtils.isIntentionPreviewActive()) {
      return
    }
    for (declarationKey in resolveWritableShapeDeclaringElements(descriptor.psiElement, pathDescriptor)) {
      markAsOptional(project, declarationKey)
    }
  }

  private fun markAsOptional(project: Project, declarationKey: PsiElement) {
    // In a PhpDoc tag, the element after the key is replaced with a DOC_TEXT element parsed from a
    // fixed text. Anywhere else, the non-PhpDoc branch yields null, so the element from
    // createQuest is inserted right after the key.
    val replacementBlock = {
      val isPhpDoc = PhpPsiUtil.getParentOfClass(declarationKey, PhpDocTag::class.java) != null
      val replacement = if (isPhpDoc) {
        val text = "/* @var int?: a */"
        val docElement = PhpPsiElementFactory.createFromText(project, PhpTokenTypes.DOC_TEXT, text)
        val keyElement = declarationKey.nextSibling
        keyElement.replace(docElement)
      }
      else {
        null
      }
      replacement ?: declarationKey.parent.addAfter(PhpPsiElementFactory.createQuest(project), declarationKey)
    }
    // The same edit runs either through the preview write helper or as an undoable write command
    // tied to the key's file.
    if (IntentionPreviewUtils.isIntentionPreviewActive()) {
      IntentionPreviewUtils.write<RuntimeException> { replacementBlock() }
    }
    else {
      WriteCommandAction.runWriteCommandAction(project, familyName, null, { replacementBlock() }, declarationKey.containingFile)
    }
  }


  companion object {
    @JvmStatic
    fun resolveWritableShapeDeclaringElements(element: PsiElement, pathDescriptor: String): Sequence<PsiElement> {
      return when (element) {
        is ArrayCreationExpression -> {
          // Each resolver gets its own list of path segments, so "a.b" is passed as [a, b].
          // Results from read-only files are dropped. distinct removes keys that both resolvers
          // found.
          sequenceOf<ArrayShapeDeclarationResolver>(
            AttributeArrayShapeDeclarationResolver(),
            DocTagArrayShapeDeclarationResolver()
          )
            .flatMap { it.resolve(element, LinkedList(pathDescriptor.split("."))) }
            .filter { it.containingFile.isWritable }
            .distinct()
        }
        else -> emptySequence()
      }
    }
  }
}
