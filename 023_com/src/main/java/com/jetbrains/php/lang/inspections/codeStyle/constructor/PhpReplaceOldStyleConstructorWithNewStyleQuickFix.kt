/*
 * Renames an old-style constructor to __construct and rewrites the calls that target it. applyFix
 * climbs from the flagged name element to its enclosing Method and hands it to fixConstructor.
 * fixConstructor first collects every reference to the method and rewrites each method-call
 * reference. It renames the declaration itself only after that. The order matters because the
 * references are looked up while the method still carries its old name.
 */
package com.jetbrains.php.lang.inspections.codeStyle.constructor

import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiReference
import com.intellij.psi.search.searches.ReferencesSearch
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.MethodReference

class PhpReplaceOldStyleConstructorWithNewStyleQuickFix : PhpQuickFixBase() {

    override fun getFamilyName(): String {
        return PhpBundle.message("quickfix.convert.to.new.style.constructor")
    }

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        val nameElement = descriptor.psiElement
        val method = PhpPsiUtil.getParentByCondition<Method>(nameElement, Method.INSTANCEOF)
        fixConstructor(project, method)
    }

    fun fixConstructor(project: Project, method: Method?) {
        val clazz = method?.containingClass
        // Nothing changes when no method was found or the method has no containing class.
        if (method == null || clazz == null) {
            return
        }

        // findAll gathers every reference into a collection before any PSI is replaced, so the
        // edits in the loop do not run against a live search.
        val all: Collection<PsiReference> = ReferencesSearch.search(method).findAll()
        for (reference in all) {
            if (reference.element is MethodReference) {
                val methodReference = reference.element as MethodReference
                val nameNode = methodReference.nameNode
                val firstChild = methodReference.firstChild
                val nextSiblingIgnoreWhitespace = PhpPsiUtil.getNextSiblingIgnoreWhitespace(firstChild, true)

                nameNode?.let {
                    // The factory parses the snippet and takes an IDENTIFIER from it. That
                    // identifier replaces only the called name, so foo(...) becomes
                    // __construct(...) and the receiver and arguments stay as they are.
                    nameNode.psi.replace(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.IDENTIFIER, "function __construct(){}"))

                    // $this->name(...) becomes ClassName::__construct(...)
                    if (PhpPsiUtil.isOfType(firstChild, PhpElementTypes.VARIABLE)) {
                        // Only a receiver written exactly as $this and followed by -> is turned
                        // into a static call. Any other receiver keeps its form with just the name
                        // replaced.
                        if ("\$this" == firstChild.text && PhpPsiUtil.isOfType(nextSiblingIgnoreWhitespace, PhpTokenTypes.ARROW)) {
                            // The arrow becomes :: and $this becomes the class name, so
                            // $this->Foo() ends up as Foo::__construct().
                            nextSiblingIgnoreWhitespace?.replace(PhpPsiElementFactory.createScopeResolution(project))
                            firstChild.replace(PhpPsiElementFactory.createClassReference(project, clazz.name))
                        }
                    }
                }
            }
        }

        // The declaration is renamed last, reusing the same parsed identifier.
        method.nameIdentifier?.replace(PhpPsiElementFactory.createFromText(project, PhpTokenTypes.IDENTIFIER, "function __construct(){}"))
    }
}
