/*
 * Flags references to PHP methods, functions, classes, class constants, fields and constants whose
 * declaration is marked internal, but only when the reference sits in a different file from the
 * declaration. `buildVisitor` returns a visitor with six callbacks that differ only in their
 * message text; each one hands the reference to `check`. `check` resolves the reference and drops
 * it unless the target is an internal named element in another file whose doc comment carries the
 * tag. It then registers a problem that is highlighted the way deprecated usages are.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

/**
 * reports usage of @internal entities outside of the file that declares them
 */

public class PhpInternalEntityUsedInspection extends PhpInspection {
    /**
     * The doc-comment tag that `check` searches for by exact name.
     */
    public static final String INTERNAL_TAG = "@internal";

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
        if (holder == null) {
            throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null",
                    "holder", "com/jetbrains/php/lang/inspections/PhpInternalEntityUsedInspection", "buildVisitor"));
        }
        // In each message, `#ref` is substituted by the problems holder with the reported
        // reference's text.
        PhpElementVisitor visitor = new PhpElementVisitor() {
            @Override
            public void visitPhpMethodReference(MethodReference reference) {
                check(reference, "Method #ref is @internal", holder);
            }

            @Override
            public void visitPhpFunctionCall(FunctionReference reference) {
                check(reference, "Function #ref is @internal", holder);
            }

            @Override
            public void visitPhpClassReference(ClassReference reference) {
                check(reference, "Class #ref is @internal", holder);
            }

            @Override
            public void visitPhpClassConstantReference(ClassConstantReference reference) {
                check(reference, "Constant #ref is @internal", holder);
            }

            @Override
            public void visitPhpFieldReference(FieldReference reference) {
                check(reference, "Field #ref is @internal", holder);
            }

            @Override
            public void visitPhpConstantReference(ConstantReference reference) {
                check(reference, "constant #ref is @internal", holder);
            }
        };
        if (visitor == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                    "com/jetbrains/php/lang/inspections/PhpInternalEntityUsedInspection", "buildVisitor"));
        }
        return visitor;
    }

    private static void check(PhpReference reference, String desc, ProblemsHolder holder) {
        // `resolve` can return null or a non-named element; the `instanceof` test rejects both, so
        // unresolved references are never reported.
        PsiElement element = reference.resolve();
        if (element instanceof PhpNamedElement) {
            if (!((PhpNamedElement) element).isInternal())
                return;
            // Uses inside the declaring file are allowed, so a file may freely use its own
            // internal entities.
            if (element.getContainingFile().equals(reference.getContainingFile()))
                return;
            // A second condition beyond `isInternal`: an element with no doc comment, or one
            // without a literal `@internal` tag, is not reported even if `isInternal` returned
            // true.
            PhpDocComment docComment = ((PhpNamedElement) element).getDocComment();
            if (docComment != null) {
                final PsiElement[] elements = docComment.getTagElementsByName(INTERNAL_TAG);
                if (elements.length > 0) {
                    // `LIKE_DEPRECATED` renders the reference struck through, the same way
                    // deprecated usages are shown.
                    holder.registerProblem(reference, desc, ProblemHighlightType.LIKE_DEPRECATED);
                }
            }
        }
    }
}
