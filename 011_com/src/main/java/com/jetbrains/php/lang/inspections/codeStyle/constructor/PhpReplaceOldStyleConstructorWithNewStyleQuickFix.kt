/*
 * Converts a PHP class's old-style constructor (a method named after its class) into `__construct`
 * and rewrites the calls that reach it. perform is the ModCommand entry point: it climbs from the
 * flagged name to the enclosing Method, collects MethodReference usages before any edit, then
 * inside psiUpdate rewrites those references and the method's own name on writable copies.
 * fixConstructor runs the same steps directly on the live PSI, so it is meant for callers already
 * allowed to write PSI. Both paths share updateReference, which renames a call and turns a
 * `$this->` call into a class-qualified one.
 */
package com.jetbrains.php.lang.inspections.codeStyle.constructor

import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.util.IntentionFamilyName
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.ModCommand.nop
import com.intellij.modcommand.ModCommand.psiUpdate
import com.intellij.modcommand.ModCommandQuickFix
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Condition
import com.intellij.psi.PsiElement
import com.intellij.psi.search.searches.ReferencesSearch
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.lexer.PhpTokenTypes
import com.jetbrains.php.lang.parser.PhpElementTypes
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.PhpPsiUtil
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.MethodReference
import com.jetbrains.php.lang.psi.elements.PhpClass

class PhpReplaceOldStyleConstructorWithNewStyleQuickFix : ModCommandQuickFix() {
    override fun getFamilyName(): @IntentionFamilyName String {
        return PhpBundle.message("quickfix.convert.to.new.style.constructor")
    }

    override fun perform(project: Project, descriptor: ProblemDescriptor): ModCommand {
        val nameElement = descriptor.getPsiElement()
        // Climbing stops at the first PhpClass, so a flagged element that is not inside a method
        // of that class gives nop instead of a fix.
        val method = PhpPsiUtil.getParentByCondition<Method>(nameElement, Method.INSTANCEOF, Condition<PsiElement> { parent: PsiElement? -> parent is PhpClass }) ?: return nop()
        val containingClass = method.getContainingClass() ?: return nop()
        // References are collected on the original PSI before psiUpdate. Inside the update each
        // one must be mapped to its writable copy with getWritable, or the edits would not land in
        // the copy being changed. Only MethodReference usages are kept, so other kinds of
        // reference are left untouched.
        val refs = ReferencesSearch.search(method).findAll().map { it.getElement() }.filterIsInstance<MethodReference>()
        return psiUpdate(method) { m, updater ->
            refs.map { updater.getWritable(it) }.forEach { updateReference(it, containingClass) }
            // The IDENTIFIER token parsed from the snippet, `__construct`, replaces the old name.
            // A method without a name identifier keeps its name, though its calls have already
            // been rewritten.
            m.nameIdentifier?.replace(
                PhpPsiElementFactory.createFromText(project, PhpTokenTypes.IDENTIFIER, "function __construct(){}")
            )
        }
    }

    fun fixConstructor(project: Project, method: Method) {
        val containingClass = method.getContainingClass() ?: return
        ReferencesSearch.search(method).findAll().map { it.getElement() }.filterIsInstance<MethodReference>()
            .forEach { updateReference(it, containingClass) }
        val nameIdentifier = method.getNameIdentifier()
        if (nameIdentifier != null) {
            nameIdentifier.replace(
                PhpPsiElementFactory.createFromText(project, PhpTokenTypes.IDENTIFIER, "function __construct(){}")
            )
        }
    }

    /**
     * Rewrites one call to the old constructor. Example in class `Foo`: `$this->Foo()` becomes
     * `Foo::__construct()`. `parent::Base()` only becomes `parent::__construct()`, because the
     * receiver is rewritten only when the first child is the `$this` variable followed by `->`.
     */
    private fun updateReference(methodReference: MethodReference, containingClass: PhpClass) {
        val project = containingClass.getProject()
        val nameNode = methodReference.getNameNode()
        val firstChild = methodReference.getFirstChild()
        // This is the token after the receiver, skipping whitespace; for `$this->Foo()` it is the
        // `->` arrow.
        val arrowOrStaticAccessTypeOfClassReference = PhpPsiUtil.getNextSiblingIgnoreWhitespace(firstChild, true)
        if (nameNode != null) {
            nameNode.getPsi().replace(
                PhpPsiElementFactory.createFromText(project, PhpTokenTypes.IDENTIFIER, "function __construct(){}")
            )

            if (PhpPsiUtil.isOfType<PsiElement?>(firstChild, PhpElementTypes.VARIABLE) && "\$this" == firstChild.getText() && PhpPsiUtil.isOfType<PsiElement?>(
                    arrowOrStaticAccessTypeOfClassReference,
                    PhpTokenTypes.ARROW
                )
            ) {
                if (arrowOrStaticAccessTypeOfClassReference != null) {
                    arrowOrStaticAccessTypeOfClassReference.replace(PhpPsiElementFactory.createScopeResolution(project))
                }
                // The class name comes from containingClass, the class that declares the old
                // constructor, not from the class where the call appears.
                firstChild.replace(PhpPsiElementFactory.createClassReference(project, containingClass.getName()))
            }
        }
    }
}
