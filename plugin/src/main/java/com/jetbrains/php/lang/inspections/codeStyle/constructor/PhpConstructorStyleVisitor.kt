/*
 * Flags a class whose own constructor has a name PhpLangUtil does not accept as new-style. The
 * problem is placed on the constructor's name and offers the quick fix that converts it to
 * __construct.
 */
package com.jetbrains.php.lang.inspections.codeStyle.constructor

import com.intellij.codeInspection.ProblemsHolder
import com.jetbrains.php.PhpBundle
import com.jetbrains.php.lang.PhpLangUtil
import com.jetbrains.php.lang.psi.elements.PhpClass
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor

class PhpConstructorStyleVisitor(private val holder: ProblemsHolder) : PhpElementVisitor() {

    override fun visitPhpClass(clazz: PhpClass) {
        // Calling super keeps the visitor's default handling of the class.
        super.visitPhpClass(clazz)
        // Classes without a constructor of their own are skipped, even if they inherit one.
        val ownConstructor = clazz.ownConstructor ?: return

        if (!PhpLangUtil.isNewStyleConstructor(ownConstructor.name)) {
            val nameIdentifier = ownConstructor.nameIdentifier ?: return
            holder.registerProblem(
                nameIdentifier,
                PhpBundle.message("inspection.constructor.style"),
                PhpReplaceOldStyleConstructorWithNewStyleQuickFix()
            )
        }
    }
}
