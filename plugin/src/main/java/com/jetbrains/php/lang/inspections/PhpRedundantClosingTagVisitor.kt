/*
 * Reports a trailing ?> as redundant when the file is pure PHP. It reads the file's HTML view and
 * accepts only whitespace, an XML prolog, a shebang and one PHP block before any other markup. It
 * then takes the top-level group statement, or the body of an unbraced namespace, and scans
 * backwards for the closing tag. A problem with a removal quick fix is registered only when the
 * opening tag that pairs with that closing tag is the file's first opening tag and is a plain
 * opening tag.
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

class PhpRedundantClosingTagVisitor(private val holder: ProblemsHolder) : PhpElementVisitor() {

    override fun visitPhpFile(phpFile: PhpFile) {
        val psi = phpFile.viewProvider.getPsi(HTMLLanguage.INSTANCE)
        val htmlFile = psi as? HtmlFileImpl ?: return
        var firstOpeningTag: PsiElement? = null
        val document = htmlFile.document ?: return

        for (child in document.children) {
            if (PhpPsiUtil.isOfType(child, PhpElementTypes.PHP_OUTER_TYPE)) {
                // A second PHP block at this level means the file has more than one PHP region, so
                // nothing is reported.
                if (firstOpeningTag != null) {
                    return
                }
                firstOpeningTag = child
            } else if (child is PsiWhiteSpace ||
                PhpPsiUtil.isOfType(child, XmlElementType.XML_PROLOG) ||
                PhpAnnotatorVisitor.isShebang(child)
            ) {
                continue
            } else {
                // Any other child, such as literal markup, means the file is not pure PHP.
                return
            }
        }

        // When the document holds no PHP block, the block may sit right after the document
        // instead; without one there, nothing is reported.
        if (firstOpeningTag == null) {
            val next = document.nextSibling
            if (next == null || !PhpPsiUtil.isOfType(next, PhpElementTypes.PHP_OUTER_TYPE)) {
                return
            }
            firstOpeningTag = next
        }

        var statement: GroupStatement = PhpPsiUtil.getChildByCondition<GroupStatement>(phpFile, GroupStatement.INSTANCEOF) ?: return
        val namespace: PhpNamespace? = PhpPsiUtil.getChildByCondition<PhpNamespace>(statement, PhpNamespace.INSTANCEOF)

        // An unbraced namespace holds the file's statements in its own group statement, so the
        // search moves into it. The !! assumes such a statement always exists.
        if (namespace != null && !namespace.isBraced) {
            statement = PhpPsiUtil.getChildByCondition<GroupStatement>(namespace, GroupStatement.INSTANCEOF)!!
        }

        var lastChild: PsiElement? = statement.lastChild ?: return
        // The first ?> met while walking back from the end decides the result, and the method
        // returns right after it. Elements that are not closing tags are skipped.
        while (lastChild != null) {
            if (PhpPsiUtil.isOfType(lastChild, PhpTokenTypes.PHP_CLOSING_TAG) && "?>" == lastChild.text) {
                var openingTag: PsiElement? = null
                // In an unbraced namespace, the opening tag is looked for before the namespace
                // itself.
                if (namespace != null && !namespace.isBraced) {
                    openingTag = PhpPsiUtil.findPrevSiblingOfAnyType(namespace, PhpTokenTypes.PHP_OPENING_TAG, PhpTokenTypes.PHP_ECHO_OPENING_TAG)
                }
                if (openingTag == null) {
                    openingTag = PhpPsiUtil.findPrevSiblingOfAnyType(lastChild, PhpTokenTypes.PHP_OPENING_TAG, PhpTokenTypes.PHP_ECHO_OPENING_TAG)
                }
                // Maps the first PHP block's offset to the leaf token there, so it can be compared
                // with the opening-tag token found above.
                val firstOpeningTagPsiElement = phpFile.findElementAt(firstOpeningTag.textOffset)
                // Requiring PHP_OPENING_TAG excludes the echo form <?=.
                if (openingTag == firstOpeningTagPsiElement && PhpPsiUtil.isOfType(openingTag, PhpTokenTypes.PHP_OPENING_TAG)) {
                    holder.registerProblem(
                        lastChild,
                        PhpBundle.message("inspection.redundant.closing.tag.problem"),
                        PhpRedundantClosingTagInspection.PhpRemoveClosingTagQuickFix.INSTANCE
                    )
                }

                return
            }
            lastChild = lastChild.prevSibling
        }
    }
}
