/*
 * Flags PHP references whose resolved target is marked deprecated and also has an @deprecated tag
 * in its doc comment. buildVisitor returns a visitor that sends method, function, class, class
 * constant, field and constant references to the shared check helper, each with its own message.
 * check resolves the reference, tests the target and registers the problem. The only state the
 * visitor captures is the holder.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpDeprecationInspection extends PhpInspection {

    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
        // The overrides differ only in their message text, where the platform substitutes the
        // reported element's text for "#ref".
        PhpElementVisitor visitor = new PhpElementVisitor() {
            @Override
            public void visitPhpMethodReference(final MethodReference literal) {
                check(literal, "Method #ref is deprecated", holder);
            }

            @Override
            public void visitPhpFunctionCall(final FunctionReference literal) {
                check(literal, "Function #ref is deprecated", holder);
            }

            @Override
            public void visitPhpClassReference(final ClassReference literal) {
                check(literal, "Class #ref is deprecated", holder);
            }

            @Override
            public void visitPhpClassConstantReference(final ClassConstantReference literal) {
                check(literal, "Constant #ref is deprecated", holder);
            }

            @Override
            public void visitPhpFieldReference(final FieldReference literal) {
                check(literal, "Field #ref is deprecated", holder);
            }

            @Override
            public void visitPhpConstantReference(final ConstantReference literal) {
                // Global constants and class constants share one message, so a report does not say
                // which kind of constant was hit.
                check(literal, "Constant #ref is deprecated", holder);
            }
        };
        return visitor;
    }

    private static void check(final PsiReference reference, final String desc, final ProblemsHolder holder) {
        final PsiElement element = reference.resolve();
        if (element instanceof PhpNamedElement) {
            if (!((PhpNamedElement) element).isDeprecated()) {
                return;
            }
            PhpDocComment docComment = ((PhpNamedElement) element).getDocComment();
            if (docComment != null) {
                PsiElement[] elements = docComment.getTagElementsByName("@deprecated");
                if (elements.length > 0) {
                    // The whole reference element is highlighted with the deprecated style, not
                    // just the name part.
                    holder.registerProblem(reference, desc, ProblemHighlightType.LIKE_DEPRECATED);
                }
            }
        }
    }
}
