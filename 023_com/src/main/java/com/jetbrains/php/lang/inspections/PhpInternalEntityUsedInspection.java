/*
 * Flags uses of PHP methods, functions, classes, class constants, fields and global constants
 * whose resolved declaration is marked internal and lives in another file. The visitor from
 * buildVisitor hands each of the six reference kinds to check, with a message in which #ref stands
 * for the reference's text. check resolves the reference and needs isInternal() to be true. It
 * skips uses in the declaring file, and it reports only when the declaration's doc comment has an
 * @internal tag.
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

public class PhpInternalEntityUsedInspection extends PhpInspection {
    @Override
    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
        // Each visit method only picks the message text; the decision for all six kinds is made in
        // check.
        return new PhpElementVisitor() {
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
    }

    /**
     * Does nothing when resolution fails or yields something that is not a PhpNamedElement, so
     * unresolved references are never reported.
     */
    private static void check(final PhpReference reference, final String desc, final ProblemsHolder holder) {
        final PsiElement resolved = reference.resolve();

        if (resolved instanceof PhpNamedElement) {
            // isInternal() alone does not trigger a report; the doc comment must also hold the
            // tag, so an element that is internal for any other reason passes silently.
            if (!((PhpNamedElement)resolved).isInternal()) {
                return;
            }
            // Files are compared with equals, so any reference in the declaring file is allowed,
            // however far it is from the declaration.
            if (resolved.getContainingFile().equals(reference.getContainingFile())) {
                // @internal elements may be used inside their own file
                return;
            }

            final PhpDocComment docComment = ((PhpNamedElement)resolved).getDocComment();
            // A declaration without a doc comment is never reported, even when isInternal() is
            // true.
            if (docComment != null) {
                final PsiElement[] elements = docComment.getTagElementsByName("@internal");
                if (elements.length > 0) {
                    // The reference is drawn the way deprecated usages are, not as an ordinary
                    // warning.
                    holder.registerProblem(reference, desc, ProblemHighlightType.LIKE_DEPRECATED);
                }
            }
        }
    }
}
