/*
 * Flags private fields and constants that nothing in their own class refers to. The visitor checks
 * each field's modifier, and for private ones isFieldUsed walks the whole containing class with a
 * reference-search visitor that matches by name, then reads back whether a match was recorded.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpUnusedPrivateFieldInspection extends PhpInspection {

    private static final String DESCRIPTION_TEMPLATE = "Unused private field #ref";

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
        return new PhpElementVisitor() {
            @Override
            public void visitPhpField(Field field) {
                PsiElement namePsiElement = field.getNameIdentifier();
                // A field with no name identifier has nowhere to anchor the warning, so it is
                // skipped.
                if (namePsiElement == null) {
                    return;
                }

                boolean isPrivate = field.getModifier().isPrivate();
                if (isPrivate && !PhpUnusedPrivateFieldInspection.isFieldUsed(field)) {
                    holder.registerProblem(namePsiElement, DESCRIPTION_TEMPLATE, ProblemHighlightType.LIKE_UNUSED_SYMBOL, LocalQuickFix.EMPTY_ARRAY);
                }
            }
        };
    }

    private static boolean isFieldUsed(@NotNull Field field) {
        PhpClass containingClass = field.getContainingClass();
        // With no containing class there is nothing to scan, and a trait's members are reached
        // from the classes that use it, so both cases count as used and are never reported.
        if (containingClass == null || containingClass.isTrait()) {
            return true;
        }

        final CharSequence fieldName = field.getNameCS();
        final boolean isConstant = field.isConstant();

        // Matching is by name only and does not resolve the reference, so $other->name on another
        // object with a same-named field also counts as a use; constants are compared against
        // class constant references, other fields against field references.
        PhpReferenceSearchVisitor visitor = new PhpReferenceSearchVisitor() {
            @Override
            public void visitPhpClassConstantReference(ClassConstantReference reference) {
                if (isConstant && PhpLangUtil.equalsClassConstantNames(fieldName, reference.getNameCS())) {
                    foundRef.set(true);
                }
            }

            @Override
            public void visitPhpFieldReference(FieldReference reference) {
                if (!isConstant && PhpLangUtil.equalsFieldNames(fieldName, reference.getNameCS())) {
                    foundRef.set(true);
                }
                super.visitPhpFieldReference(reference);
            }
        };

        containingClass.accept(visitor);
        return visitor.isReferenceFound();
    }
}
