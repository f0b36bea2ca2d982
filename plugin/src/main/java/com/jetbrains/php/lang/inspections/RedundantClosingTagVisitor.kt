/*
 * Reports a trailing "?>" as redundant in a file that is one PHP block and nothing else. The
 * file's HTML view must hold exactly one outer PHP element, apart from whitespace, an XML prolog
 * or a shebang. Otherwise that element must be the document's next sibling. The visitor then walks
 * the last top-level group statement backward, or the body of an unbraced namespace, until it
 * finds the first "?>". It reports that tag only if its matching opening tag is a plain "<?php"
 * sitting at the start of the outer block.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInspection.ProblemsHolder
import com.intellij.lang.html.HTMLLanguage
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.impl.source.html.HtmlFileImpl
import com.intellij.psi.xml.XmlElementType
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.PhpFile
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.GroupStatement
import com.jetbrains.php.lang.psi.elements.PhpNamespace
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

private class RedundantClosingTagVisitor(private val holder: ProblemsHolder) : PhpElementVisitor() {

  override fun visitPhpFile(phpFile: PhpFile) {
    // Inspection applies only to a single file PHP template with a single PHP block outside the HTML
    val htmlFile = phpFile.viewProvider.getPsi(HTMLLanguage.INSTANCE) as? HtmlFileImpl ?: return
    // Holds the single outer PHP element; it is filled either from the document's children or from
    // the sibling that follows the document.
    var outerPhp: PsiElement? = null

    val nextDocumentNode = htmlFile.document?.children ?: return
    for (documentChild in nextDocumentNode) {
      if (PhpPsiUtil.isOfType(documentChild, PhpElementTypes.PHP_OUTER_TYPE)) {
        // A second outer PHP block means the file mixes PHP with HTML, so nothing is reported.
        if (outerPhp != null) return //  This is not a single file PHP template.
        outerPhp = documentChild
      } else {
        // Check if the element lies outside of PHP scope and is not a whitespace
        if (documentChild !is PsiWhiteSpace && !PhpPsiUtil.isOfType(documentChild, XmlElementType.XML_PROLOG)
          && !PhpAnnotatorVisitor.isShebang(documentChild)) {
          return // We encountered an element that lies outside of PHP scope
        }
      }
    }
    if (outerPhp == null) {
      // Checks the sibling that follows the document, for a file where the outer PHP is not among
      // the document's children.
      val nextSibling = htmlFile.document?.nextSibling
      if (nextSibling != null && PhpPsiUtil.isOfType(nextSibling, PhpElementTypes.PHP_OUTER_TYPE)) {
        outerPhp = nextSibling
      } else {
        return // We can not find a PHP in the file
      }
    }

    // Takes the first GroupStatement child of the file and gives up when there is none.
    var groupStatement = PhpPsiUtil.getChildByCondition(phpFile, GroupStatement.INSTANCEOF) as GroupStatement? ?: return
    // For an unbraced namespace, look inside its body
    val namespace = PhpPsiUtil.getChildByCondition(groupStatement, PhpNamespace.INSTANCEOF) as PhpNamespace?
    if (namespace != null && !namespace.isBraced) {
      // The non-null assertion assumes that an unbraced namespace always contains a group
      // statement.
      groupStatement = PhpPsiUtil.getChildByCondition(namespace, GroupStatement.INSTANCEOF)!!
    }

    // Walks backward from the last child, so only the final closing tag is considered.
    var lastPsiElement: PsiElement? = groupStatement.lastChild ?: return
    while (lastPsiElement != null) {
      // The text test excludes closing-tag tokens whose text is not exactly "?>".
      if (PhpPsiUtil.isOfType(lastPsiElement, PhpTokenTypes.PHP_CLOSING_TAG) && "?>" == lastPsiElement.text) {
        var openTagOfClosingTag: PsiElement? = null
        if (namespace != null && !namespace.isBraced) {
          // In an unbraced namespace, the opening tag is searched before the namespace element
          // rather than before the closing tag.
          openTagOfClosingTag =
            PhpPsiUtil.findPrevSiblingOfAnyType(namespace, PhpTokenTypes.PHP_OPENING_TAG, PhpTokenTypes.PHP_ECHO_OPENING_TAG)
        }
        if (openTagOfClosingTag == null) {
          openTagOfClosingTag = PhpPsiUtil.findPrevSiblingOfAnyType(lastPsiElement, PhpTokenTypes.PHP_OPENING_TAG,
                                                                    PhpTokenTypes.PHP_ECHO_OPENING_TAG)
        }
        // Finds the leaf at the outer block's start, which the matching opening tag must be.
        val elementAt = phpFile.findElementAt(outerPhp.textOffset)
        // An echo opening tag "<?=" matches the type search but fails this check, so it is never
        // reported.
        if (openTagOfClosingTag == elementAt && PhpPsiUtil.isOfType(openTagOfClosingTag, PhpTokenTypes.PHP_OPENING_TAG)) {
          holder.registerProblem(lastPsiElement,
                                 PhpBundle.message("inspection.redundant.closing.tag.problem"),
                                 PhpRedundantClosingTagInspection.PhpRemoveClosingTagQuickFix.INSTANCE)
        }
        // Stops after the last closing tag whether or not it was reported.
        return
      }
      lastPsiElement = lastPsiElement.prevSibling
    }
  }
}
