/*
 * Flags references to PHP symbols whose resolved target is marked deprecated, and shows them in
 * the platform's deprecated style. The visitor handles six reference kinds, each with its own
 * message, and passes every one to the shared check helper. That helper resolves the reference. It
 * reports only when the target says it is deprecated and its doc comment also carries a deprecated
 * tag. The holder passed to buildVisitor collects all problems, and no other state is kept between
 * visits.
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
    /**
     * Exact tag name looked up in the resolved element's doc comment; at least one such tag must
     * be present for a report.
     */
    public static final String DEPRECATED_TAG = "@deprecated";

    @Override
    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
        // Each message contains #ref, which the problem holder replaces with the text of the
        // flagged reference.
        return new PhpElementVisitor() {
            @Override
            public void visitPhpMethodReference(MethodReference reference) {
                check(reference, "Method #ref is deprecated", holder);
            }

            @Override
            public void visitPhpFunctionCall(FunctionReference reference) {
                check(reference, "Function #ref is deprecated", holder);
            }

            @Override
            public void visitPhpClassReference(ClassReference reference) {
                check(reference, "Class #ref is deprecated", holder);
            }

            @Override
            public void visitPhpClassConstantReference(ClassConstantReference reference) {
                check(reference, "Constant #ref is deprecated", holder);
            }

            @Override
            public void visitPhpFieldReference(FieldReference reference) {
                check(reference, "Field #ref is deprecated", holder);
            }

            @Override
            public void visitPhpConstantReference(ConstantReference reference) {
                // Handles constants referenced without a class qualifier; class-qualified
                // constants arrive through the class constant visit instead.
                check(reference, "constant #ref is deprecated", holder);
            }
        };
    }

    /**
     * Nothing is reported when resolve yields null or an element that is not a PhpNamedElement,
     * since instanceof is false for both.
     */
    private static void check(PsiReference reference, String desc, ProblemsHolder holder) {
        PsiElement element = reference.resolve();
        if (element instanceof PhpNamedElement) {
            // The cheap deprecation flag is tested first, so the doc comment is only searched for
            // elements already flagged.
            if (!((PhpNamedElement) element).isDeprecated()) {
                return;
            }
            // An element flagged deprecated but lacking a doc comment, or whose doc comment has no
            // matching tag, is left unreported; both conditions must hold.
            PhpDocComment docComment = ((PhpNamedElement) element).getDocComment();
            if (docComment != null) {
                PsiElement[] elements = docComment.getTagElementsByName(DEPRECATED_TAG);
                if (elements.length > 0) {
                    // LIKE_DEPRECATED makes the editor render the reference the way the platform
                    // shows deprecated symbols.
                    holder.registerProblem(reference, desc, ProblemHighlightType.LIKE_DEPRECATED);
                }
            }
        }
    }
}
