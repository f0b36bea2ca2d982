/*
 * Reports namespace references whose final segment resolves to nothing, as errors. Several cases
 * are left alone: the name in a namespace declaration, a `use` of a namespace that has child
 * namespaces, and a namespace prefix inside an enclosing reference that resolves. After those
 * filters, only the last of the element's PSI references is tested, and only when it is
 * poly-variant. It is reported only if both the multi-resolve and the single-resolve paths find no
 * target.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpUndefinedNamespaceInspection extends PhpInspection {
    @Override
    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
        return new PhpElementVisitor() {
            @Override
            public void visitPhpNamespaceReference(PhpNamespaceReference reference) {
                final PsiElement parent = reference.getParent();
                if (parent instanceof PhpNamespace) {
                    return; // ignore the name of a namespace declaration
                }
                // This handles a namespace reference nested one level inside a `use` statement,
                // such as the qualifier of an imported name.
                if (parent.getParent() instanceof PhpUse) {
                    String name = reference.getFullName();
                    // The child-namespace index is queried with a leading backslash, so a name
                    // such as "A\B" is normalised to "\A\B" before the lookup.
                    if (!name.startsWith("\\")) {
                        name = "\\" + name;
                    }
                    if (PhpIndex.getInstance(reference.getProject()).getChildNamespacesByParentName(name).size() > 0) {
                        return; // ignore 'use' of a namespace that has child namespaces
                    }
                }
                if (parent instanceof PhpReference) {
                    PhpReference phpReference = (PhpReference) parent;

                    if (phpReference.multiResolve(false).length > 0) {
                        return; // ignore namespace reference inside a reference, e.g. new A\B\C
                    }
                }
                // Only the last of the element's references is checked; an element with no
                // references, or whose last reference is not poly-variant, produces no report.
                PsiReference[] references = reference.getReferences();
                PsiReference tailReference = (references.length > 0)
                        ? references[references.length - 1]
                        : null;
                if (tailReference == null || !(tailReference instanceof PsiPolyVariantReference)) {
                    return;
                }
                PsiPolyVariantReference psiPolyVariantReference = (PsiPolyVariantReference) tailReference;

                if (psiPolyVariantReference.multiResolve(false).length == 0) {
                    // The problem is raised only when the poly-variant resolve and the plain
                    // resolve both fail. It is registered on the reference itself, so '#ref'
                    // expands to that reference's text.
                    if (tailReference.resolve() == null) {
                        holder.registerProblem(tailReference, "Undefined namespace #ref", ProblemHighlightType.ERROR);
                    }
                }
            }
        };
    }
}
