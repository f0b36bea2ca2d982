/*
 * Quick fix that turns an old-style constructor into one named __construct. applyFix walks up from
 * the flagged name element to the enclosing method and hands it to fixConstructor. fixConstructor
 * first rewrites the method calls that resolve to that method, then renames the declaration
 * itself. The references are collected before any edit, so the search still matches the old name.
 */
package com.jetbrains.php.lang.inspections.codeStyle.constructor

import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.search.searches.ReferencesSearch
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.MethodReference
import com.jetbrains.php.lang.psi.elements.PhpClass

class PhpReplaceOldStyleConstructorWithNewStyleQuickFix : PhpQuickFixBase() {
    override fun getFamilyName(): String {
        return PhpBundle.message("quickfix.convert.to.new.style.constructor")
    }

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        val nameElement: PsiElement = descriptor.psiElement
        // Ancestors are searched for a Method, and the search gives up at an enclosing PhpClass; a
        // null result makes fixConstructor change nothing.
        val constructor: Method? = PhpPsiUtil.getParentByCondition(
            nameElement,
            Method.INSTANCEOF
        ) { t: PsiElement? ->
            t is PhpClass
        } as Method?
        fixConstructor(project, constructor)
    }

    /**
     * A null method, or one with no containing class, leaves the code unchanged.
     */
    fun fixConstructor(project: Project, method: Method?) {
        val phpClass: PhpClass? = method?.getContainingClass()
        if (method != null && phpClass != null) {
            // All references are gathered into a collection before any PSI edit, because renaming
            // first would stop the call sites from resolving to this method.
            val findAll = ReferencesSearch.search(method).findAll()
            for (reference in findAll) {
                // Only method-call references are rewritten; references of any other kind are left
                // as they are.
                if (reference.element is MethodReference) {
                    val methodReference = reference.element as MethodReference
                    val nameNode = methodReference.nameNode
                    val firstChild = methodReference.firstChild
                    // This is found before any replacement, so the arrow check below looks at the
                    // unchanged call.
                    val nextSiblingIgnoreWhitespace = PhpPsiUtil.getNextSiblingIgnoreWhitespace(firstChild, true)
                    if (nameNode != null) {
                        // the __construct identifier is taken from a parsed function declaration
                        nameNode.getPsi().replace(
                            PhpPsiElementFactory.createFromText(
                                project, PhpTokenTypes.IDENTIFIER, "function __construct(){}"
                            )
                        )
                        // $this->oldName() becomes ClassName::__construct()
                        if (PhpPsiUtil.isOfType(firstChild, PhpElementTypes.VARIABLE) && firstChild.text == "\$this" && PhpPsiUtil.isOfType(
                                nextSiblingIgnoreWhitespace,
                                PhpTokenTypes.ARROW
                            )
                        ) {
                            if (nextSiblingIgnoreWhitespace != null) {
                                nextSiblingIgnoreWhitespace.replace(PhpPsiElementFactory.createScopeResolution(project))
                            }
                            // Calls on any other receiver, for example $obj->Foo(), skip this
                            // block and end up as $obj->__construct().
                            firstChild.replace(
                                PhpPsiElementFactory.createClassReference(
                                    project, phpClass.getName()
                                )
                            )
                        }
                    }
                }
            }
            // The declaration is renamed last, after all call sites. A method without a name
            // identifier keeps its name.
            val nameIdentifier = method.getNameIdentifier()
            if (nameIdentifier != null) {
                nameIdentifier.replace(
                    PhpPsiElementFactory.createFromText(
                        project,
                        PhpTokenTypes.IDENTIFIER,
                        "function __construct(){}"
                    )
                )
            }
        }
    }
}
