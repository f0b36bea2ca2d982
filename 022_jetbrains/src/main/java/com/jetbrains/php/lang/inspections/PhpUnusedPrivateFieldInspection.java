/*
 * Reports private PHP fields that nothing in their own class refers to. visitPhpField keeps only
 * private fields that have a name element and calls isFieldUsed. That method walks the whole
 * containing class with a recursive visitor and records a hit in a Ref shared with the visitor.
 * Matching is by name only, so any field reference in the class with an equal name counts as a
 * use, whatever object it is made on.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import org.jetbrains.annotations.NotNull;

/**
 * Finds private fields that are never used (read or written).
 * To be marked as not used, field should not have any references at all.
 */
public class PhpUnusedPrivateFieldInspection extends PhpInspection {

    private static final String DESCRIPTION_TEMPLATE = "Unused private field #ref";


    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
        PhpElementVisitor visitor = new PhpElementVisitor() {
            public void visitPhpField(Field field) {
                final PsiElement namePsiElement = PhpPsiUtil.getNamePsiElement(field);
                if (namePsiElement == null) {
                    return;
                }
                if (!field.getModifier().isPrivate()) {
                    // only private fields are checked
                    return;
                }
                // The empty fix array means the problem is reported with no quick fix.
                if (!isFieldUsed(field)) {
                    holder.registerProblem(namePsiElement, DESCRIPTION_TEMPLATE, ProblemHighlightType.LIKE_UNUSED_SYMBOL, LocalQuickFix.EMPTY_ARRAY);
                }
            }
        };
        return visitor;
    }

    private static boolean isFieldUsed(@NotNull Field field) {
        final PhpClass aClass = field.getContainingClass();
        // Without a containing class there is nothing to scan, so the field counts as used, just
        // like a trait field.
        if (aClass == null || aClass.isTrait()) {
            return true; // trait fields are not checked
        }
        final CharSequence fieldName = field.getNameCS();

        // A Ref holds the flag because the anonymous visitor cannot assign to a local variable; it
        // starts false, so a class with no matching reference yields false.
        final Ref<Boolean> foundRef = new Ref<Boolean>(false);
        aClass.accept(new PhpRecursiveElementVisitor() {
            @Override
            public void visitElement(PsiElement element) {
                if (foundRef.get()) {
                    return; // reference is found; don't process elements further
                }
                super.visitElement(element);
            }

            @Override
            public void visitPhpFieldReference(FieldReference fieldReference) {
                if (PhpLangUtil.equalsFieldNames(fieldName, fieldReference.getCanonicalText())) {
                    foundRef.set(true);
                }
                // Recursion continues into the reference's children; once a match is set,
                // visitElement stops all further descent.
                super.visitPhpFieldReference(fieldReference);
            }
        });

        return foundRef.get();
    }
}
