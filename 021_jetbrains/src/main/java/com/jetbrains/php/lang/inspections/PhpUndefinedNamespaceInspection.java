/*
 * Reports namespace references that cannot be resolved, as errors on the last segment's reference.
 * A reference is exempt in three cases: it is the name in a namespace declaration, it sits in a
 * use statement and the index knows child namespaces under it, or the reference it belongs to
 * resolves.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiReference;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpUndefinedNamespaceInspection extends PhpInspection {
    @NotNull
    public String[] getGroupPath() {
        return GROUP_PATH_UNDEFINED;
    }

    @Nls
    @NotNull
    public String getDisplayName() {
        return "Undefined namespace";
    }

    @Override
    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
        return new PhpElementVisitor() {
            @Override
            public void visitPhpNamespaceReference(PhpNamespaceReference reference) {
                PsiElement parent = reference.getParent();
                // The name in a namespace declaration defines the namespace rather than referring
                // to one.
                if (parent instanceof PhpNamespace) {
                    return;
                }
                // In a use statement, having child namespaces in the index counts as existing. The
                // name gets a leading backslash first, e.g. A\B becomes \A\B for the lookup.
                if (parent.getParent() instanceof PhpUse) {
                    String name = reference.getFullName();
                    if (!name.startsWith("\\")) {
                        name = "\\" + name;
                    }

                    if (PhpIndex.getInstance(reference.getProject()).getChildNamespacesByParentName(name).size() > 0) {
                        return;
                    }
                }
                // If the enclosing reference resolves, its namespace part is not reported.
                if (parent instanceof PhpReference) {
                    PhpReference phpReference = (PhpReference) parent;
                    if (phpReference.resolve() != null) {
                        return;
                    }
                }

                PsiReference[] references = reference.getReferences();
                // Only the last of the reference's segment references is checked and reported;
                // with no references at all nothing is reported.
                PsiReference psiReference = references.length > 0 ? references[references.length - 1] : null;
                if (psiReference != null && psiReference.resolve() == null) {
                    holder.registerProblem(psiReference, "Undefined namespace #ref", ProblemHighlightType.ERROR);
                }
            }
        };
    }
}
