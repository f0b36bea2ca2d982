/*
 * Reports every named class in a PHP file when the file declares more than one class. Each class's
 * name identifier is marked separately, so every class in the file gets its own warning.
 */
package com.jetbrains.php.lang.inspections.psr0;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class PhpMultipleClassesDeclarationsInOneFile extends PhpInspection {

    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
        return new PhpElementVisitor() {

            @Override
            public void visitPhpFile(PhpFile phpFile) {
                Collection<PhpClass> classes = PhpPsiUtil.findAllClasses(phpFile);
                // A file with zero or one class passes without any report.
                if (classes.size() > 1) {
                    for (PhpClass clazz : classes) {
                        PsiElement identifier = clazz.getNameIdentifier();
                        // Classes without a name identifier still count toward the total but get
                        // no marker.
                        if (identifier != null) {
                            holder.registerProblem(identifier, PhpBundle.message("inspection.multiple.classes.declarations.in.one.file"));
                        }
                    }
                }
            }
        };
    }
}
