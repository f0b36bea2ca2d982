/*
 * Flags private fields and constants that nothing in their class refers to by name. The private
 * check runs first, and only then does a full walk of the containing class look for a matching
 * reference. The walk's visitors share a one-cell flag that stops descent once it is set. Matching
 * compares names only, so a reference on any object or class in the body counts as a use.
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
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * Reports private fields whose name is never referenced through a field reference (a constant: a class
 * constant reference) anywhere inside their own class.
 */
public class PhpUnusedPrivateFieldInspection extends PhpInspection {
    private static final String DISPLAY_NAME = "Unused private field";
    /**
     * The problem holder replaces #ref with the text of the highlighted name element.
     */
    private static final String DESCRIPTION_TEMPLATE = "Unused private field #ref";

    @NotNull
    @Override
    public String[] getGroupPath() {
        return GROUP_PATH_UNUSED;
    }

    @NotNull
    @Override
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
        return new PhpElementVisitor() {
            @Override
            public void visitPhpField(Field field) {
                PsiElement namePsi = PhpPsiUtil.getNamePsiElement(field);
                // A field with no name element has nothing to highlight, so it is skipped.
                if (namePsi == null) {
                    return;
                }

                if (field.getModifier().isPrivate() && !isFieldUsed(field)) {
                    holder.registerProblem(namePsi,
                            DESCRIPTION_TEMPLATE,
                            ProblemHighlightType.LIKE_UNUSED_SYMBOL,
                            LocalQuickFix.EMPTY_ARRAY);
                }
            }
        };
    }

    /**
     * Returns true on a match, and also when the field has no class or no name, so such fields are
     * never reported.
     */
    private static boolean isFieldUsed(@NotNull Field field) {
        PhpClass phpClass = field.getContainingClass();
        if (phpClass == null) {
            return true;
        }
        final String fieldName = field.getName();
        if (fieldName == null) {
            return true;
        }

        // Ref holds the flag because the anonymous visitor cannot assign a local variable.
        final Ref<Boolean> foundRef = new Ref<>(false);
        final boolean isConstant = field.isConstant();

        phpClass.accept(new PhpRecursiveElementVisitor() {
            @Override
            public void visitElement(PsiElement element) {
                // Once a match is found, no further element is descended into, which cuts the walk
                // short.
                if (!foundRef.get()) {
                    super.visitElement(element);
                }
            }

            @Override
            public void visitPhpClassConstantReference(ClassConstantReference reference) {
                // Constants match only class constant references and other fields match only field
                // references, so a "->FOO" access does not mark a constant FOO as used.
                if (isConstant && PhpLangUtil.equalsClassConstantNames(fieldName, reference.getNameCS())) {
                    foundRef.set(true);
                }
                super.visitPhpClassConstantReference(reference);
            }

            @Override
            public void visitPhpFieldReference(FieldReference fieldReference) {
                if (!isConstant && PhpLangUtil.equalsFieldNames(fieldName, fieldReference.getCanonicalText())) {
                    foundRef.set(true);
                }
                super.visitPhpFieldReference(fieldReference);
            }
        });

        return foundRef.get();
    }

    @Nls
    @NotNull
    public String getDisplayName() {
        return DISPLAY_NAME;
    }

}
