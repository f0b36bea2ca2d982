/*
 * Flags a trailing ?> as redundant when a PHP file holds a single top-level PHP region, apart from
 * whitespace, an XML prolog or a shebang, and offers a quick fix that deletes that tag. The
 * visitor first checks the file's HTML view to confirm there is only one region. It then takes the
 * top-level statement group, stepping into an unbraced namespace, and walks back from its last
 * child to the nearest closing tag. That tag is reported only when the opening tag before it is
 * the one that starts the region.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.lang.html.HTMLLanguage
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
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

class PhpRedundantClosingTagInspection : PhpInspection() {
    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
        return object : PhpElementVisitor() {
            override fun visitPhpFile(phpFile: PhpFile) {
                // The HTML view exposes the template structure; files whose HTML view is not an
                // HtmlFileImpl or has no document are skipped.
                val htmlFile = phpFile.viewProvider.getPsi(HTMLLanguage.INSTANCE) as? HtmlFileImpl ?: return
                val documentElementParent = htmlFile.document ?: return
                var topPhpParsedPart: PsiElement? = null
                for (child in documentElementParent.children) { //search for the single top-level embedded php
                    if (PhpPsiUtil.isOfType(child, PhpElementTypes.PHP_OUTER_TYPE)) {
                        if (topPhpParsedPart == null) {
                            topPhpParsedPart = child
                        }
                        else {
                            return //more than single topPhpParsedPart
                        }
                    }
                    else if (child !is PsiWhiteSpace && !PhpPsiUtil.isOfType(child, XmlElementType.XML_PROLOG)
                             && !PhpAnnotatorVisitor.isShebang(child)) {
                        return //contains non-ws, non-php and non-prolog content
                    }
                }
                // When the document holds no PHP region, the region may sit right after the
                // document element, so its next sibling is checked instead.
                if (topPhpParsedPart == null) {
                    topPhpParsedPart = documentElementParent.nextSibling
                    if (topPhpParsedPart == null || !PhpPsiUtil.isOfType(topPhpParsedPart, PhpElementTypes.PHP_OUTER_TYPE)) {
                        return //no php at all
                    }
                }
                //find top-level group statement
                val statement = PhpPsiUtil.getChildByCondition(phpFile, GroupStatement.INSTANCEOF) as? GroupStatement ?: return
                val namespace = PhpPsiUtil.getChildByCondition(statement, PhpNamespace.INSTANCEOF) as? PhpNamespace
                // With an unbraced namespace the file's statements sit inside the namespace's own
                // group statement, so the search starts there.
                var element: PsiElement? = if (namespace != null && !namespace.isBraced) {
                    PhpPsiUtil.getChildByCondition(namespace, GroupStatement.INSTANCEOF)!!
                }
                else {
                    statement
                }
                element = element.lastChild ?: return
                //find prev ?> at top level
                while (element != null) {
                    if (PhpPsiUtil.isOfType(element, PhpTokenTypes.PHP_CLOSING_TAG) && "?>" == element.text) {
                        var previous: PsiElement? = null
                        if (namespace != null && !namespace.isBraced) {
                            // For an unbraced namespace the opening tag comes before the namespace
                            // rather than before the closing tag, so it is searched for there
                            // first.
                            previous = PhpPsiUtil.findPrevSiblingOfAnyType(namespace, PhpTokenTypes.PHP_OPENING_TAG,
                                                                           PhpTokenTypes.PHP_ECHO_OPENING_TAG)
                        }
                        if (previous == null) {
                            previous = PhpPsiUtil.findPrevSiblingOfAnyType(element, PhpTokenTypes.PHP_OPENING_TAG,
                                                                           PhpTokenTypes.PHP_ECHO_OPENING_TAG)
                        }
                        val currentPhpElementPart = phpFile.findElementAt(topPhpParsedPart.textOffset)
                        // The element at the region's start offset is its opening tag. A match
                        // means the nearest preceding opening tag is the region's first one, and
                        // an echo opening tag does not qualify.
                        if (previous == currentPhpElementPart && PhpPsiUtil.isOfType(previous, PhpTokenTypes.PHP_OPENING_TAG)) {
                            holder.registerProblem(element, PhpBundle.message("inspection.redundant.closing.tag.problem"),
                                                   PhpRemoveClosingTagQuickFix)
                        }
                        break
                    }
                    else {
                        element = element.prevSibling
                    }
                }
            }
        }
    }

    /**
     * Holds no state, so one shared instance serves every reported problem; applying it deletes
     * the reported closing tag element.
     */
    private object PhpRemoveClosingTagQuickFix : LocalQuickFix {
        override fun getFamilyName(): String {
            return PhpBundle.message("inspection.redundant.closing.tag.fix.remove")
        }

        override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
            val element = descriptor.psiElement
            element.delete()
        }
    }
}
