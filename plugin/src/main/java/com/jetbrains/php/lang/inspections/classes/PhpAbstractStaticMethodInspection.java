/*
 * Flags an abstract static method declared outside an interface, reporting a strict standards
 * message on its name, where '#ref' is filled with the name text; any other method is passed on to
 * the default visitor.
 */
package com.jetbrains.php.lang.inspections.classes;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpAbstractStaticMethodInspection extends PhpInspection {
    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
        PhpElementVisitor visitor = new PhpElementVisitor() {
            @Override
            public void visitPhpMethod(Method method) {
                if (!method.getContainingClass().isInterface() && method.isAbstract() && method.isStatic()) {
                    PsiElement nameNode = PhpPsiUtil.getNamePsiElement(method);
                    // A method with no name element has nothing to highlight, so it is skipped
                    // without a report.
                    if (nameNode == null) {
                        return;
                    }
                    holder.registerProblem(nameNode, "PHP Strict Standards: Static function '#ref' should not be abstract");
                }
                else {
                    super.visitPhpMethod(method);
                }
            }
        };
        return visitor;
    }
}
