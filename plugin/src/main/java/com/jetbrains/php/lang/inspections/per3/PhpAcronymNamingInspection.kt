/*
 * Reports PHP names that contain an all-uppercase word of two or more letters and offers to rename
 * them to a normalized form. The visitor sends classes, methods, functions, non-constant
 * properties, parameters and variables on the left of assignments into checkNamedElement. That
 * method asks normalizeAcronyms for a replacement name and registers a problem on the name
 * identifier only when one is returned. The quick fix receives that precomputed name and hands it
 * to RenameElementFix.
 */
package com.jetbrains.php.lang.inspections.per3

import com.intellij.codeInsight.daemon.impl.quickfix.RenameElementFix
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.codeInspection.util.IntentionFamilyName
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiNamedElement
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.inspections.PhpInspection
import com.jetbrains.php.lang.psi.elements.AssignmentExpression
import com.jetbrains.php.lang.psi.elements.Field
import com.jetbrains.php.lang.psi.elements.Function
import com.jetbrains.php.lang.psi.elements.Method
import com.jetbrains.php.lang.psi.elements.Parameter
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.jetbrains.php.lang.psi.elements.PhpNamedElement
import com.jetbrains.php.lang.psi.elements.Variable
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

/**
 * Flags identifiers containing an all-uppercase word of two or more letters
 * (e.g. `URLValidator`, `findByUserID`, `HTMLParser`).
 *
 * Checks classes, methods, functions, properties, parameters and assigned
 * variables; constants are exempt. Namespaces are not checked.
 */
internal class PhpAcronymNamingInspection : PhpInspection() {
    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor =
        object : PhpElementVisitor() {
            override fun visitPhpClass(clazz: PhpClass) {
                if (!clazz.isAnonymous) checkNamedElement(clazz)
            }

            override fun visitPhpMethod(method: Method) = checkNamedElement(method)

            override fun visitPhpFunction(function: Function) = checkNamedElement(function)

            override fun visitPhpField(field: Field) {
                if (!field.isConstant) checkNamedElement(field)
            }

            override fun visitPhpParameter(parameter: Parameter) {
                // A promoted property is a Parameter that is also a Field;
                // the Field case is already handled above.
                if (parameter is Field) return
                checkNamedElement(parameter)
            }

            override fun visitPhpAssignmentExpression(assignment: AssignmentExpression) {
                // Only a plain Variable on the left side is checked, so array-element and property
                // targets are skipped. Each assignment to the same variable is reported
                // separately, at its own identifier.
                val lhs = assignment.variable as? Variable ?: return
                checkNamedElement(lhs)
            }

            private fun checkNamedElement(element: PhpNamedElement) {
                // Elements without a name identifier, which gives the problem its anchor, are
                // skipped.
                val identifier = element.nameIdentifier ?: return
                val name = element.name
                // No problem is raised when the name is already normalized or contains an
                // underscore. Example: `findByUserID` splits into find, By, User, ID; only `ID` is
                // all-uppercase with length 2, so the message and the fix use `findByUserId`.
                val normalized = normalizeAcronyms(name) ?: return
                holder.registerProblem(
                    identifier,
                    PhpBundle.message("inspection.php.acronym.naming.description", name, normalized),
                    NormalizeAcronymQuickFix(element, normalized),
                )
            }
        }

    /**
     * Only the family name is overridden. The rename itself is done by RenameElementFix, using the
     * name computed when the problem was registered.
     */
    private class NormalizeAcronymQuickFix(element: PsiNamedElement, newName: String) :
        RenameElementFix(element, newName) {
        override fun getFamilyName(): @IntentionFamilyName String =
            PhpBundle.message("per.3.normalize.acronym")
    }
}
