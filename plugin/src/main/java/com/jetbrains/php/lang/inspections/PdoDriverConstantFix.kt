/*
 * Quick fix that swaps a class constant reference for another one, given as Class::CONSTANT text,
 * importing the target class first so the new reference uses the name the import yields.
 */
package com.jetbrains.php.lang.inspections

import com.intellij.codeInspection.util.IntentionFamilyName
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandQuickFix
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.psi.PhpPsiElementFactory
import com.jetbrains.php.lang.psi.elements.ClassConstantReference
import com.jetbrains.php.lang.psi.elements.PhpPsiElement
import com.jetbrains.php.refactoring.move.member.PhpMoveMemberProcessor

internal class PdoDriverConstantFix(
    private val replacement: String
) : PsiUpdateModCommandQuickFix() {

    override fun getFamilyName(): @IntentionFamilyName String {
        return PhpBundle.message("intention.family.name.replace.with", replacement)
    }

    override fun applyFix(project: Project, element: PsiElement, updater: ModPsiUpdater) {
        // Text that does not split into exactly two parts, such as A::B::C or text without ::,
        // makes the fix do nothing.
        val split = replacement.split("::")
        if (split.size != 2) {
            return
        }

        // For A\B::C the fully qualified class is \A\B and the constant is C;
        // importClassAndGetName returns the class name to write into the new reference.
        val fqn = "\\${split[0]}"
        val constant = split[1]
        val classConstantReference = element as? ClassConstantReference ?: return
        val classReference = classConstantReference.classReference as? PhpPsiElement ?: return
        val className = PhpMoveMemberProcessor.importClassAndGetName(classReference, emptyList(), fqn)
        val r = PhpPsiElementFactory.createPhpPsiFromText(
            project,
            ClassConstantReference::class.java,
            "${className}::${constant}"
        )
        element.replace(r)
    }
}
