/*
 * Groups each usage under its nearest enclosing ancestor of a configured PSI class, with stop
 * classes that bound the upward search. The ancestor class and stop list are fixed at
 * construction. getUsageGroupingRule returns a rule that walks up from the usage element and wraps
 * the ancestor found in a named group. It returns null, leaving the usage ungrouped, when no
 * suitable ancestor exists.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.openapi.project.Project;
import com.intellij.psi.NavigatablePsiElement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.usages.PsiNamedElementUsageGroupBase;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageGroup;
import com.intellij.usages.impl.FileStructureGroupRuleProvider;
import com.intellij.usages.rules.PsiElementUsage;
import com.intellij.usages.rules.UsageGroupingRule;

import org.jetbrains.annotations.NotNull;

public class PhpPsiElementParentGroupRuleProvider<T extends PsiNamedElement & NavigatablePsiElement>
        implements FileStructureGroupRuleProvider {
    /**
     * The ancestor type to group by; the type bound requires it to be both named and navigatable.
     */
    @NotNull
    private final Class<T> myParentClass;
    /**
     * The upward search ends at the first ancestor of any of these classes. With none given, it
     * can reach the file root.
     */
    @NotNull
    private final Class<? extends PsiElement>[] myStopAt;

    public PhpPsiElementParentGroupRuleProvider(@NotNull final Class<T> parentClass,
                                                @SuppressWarnings("NullableProblems") @NotNull final Class<? extends PsiElement>... stopAt) {
        myParentClass = parentClass;
        myStopAt = stopAt;
    }

    public UsageGroupingRule getUsageGroupingRule(Project project) {
        return new UsageGroupingRule() {
            public UsageGroup groupUsage(@NotNull Usage usage) {
                if (usage instanceof PsiElementUsage) {
                    PsiElementUsage psiElementUsage = (PsiElementUsage) usage;
                    PsiElement declaration = psiElementUsage.getElement();

                    // strict is true, so the usage element itself is never taken as its own group.
                    final T methodDeclaration = PsiTreeUtil.getParentOfType(declaration, myParentClass, true, myStopAt);
                    if (methodDeclaration != null) {
                        // the stop classes may themselves match the parent class
                        for (Class<? extends PsiElement> clazz : myStopAt) {
                            // If the found ancestor is also a stop-class instance, no group is
                            // made. For example, when the parent class is a supertype of a stop
                            // class, an ancestor of that stop class yields null.
                            if (clazz.isInstance(methodDeclaration)) {
                                return null;
                            }
                        }

                        return new PsiNamedElementUsageGroupBase<T>(methodDeclaration);
                    }

                }
                // Non-PSI usages, and usages with no qualifying ancestor, stay ungrouped.
                return null;
            }
        };
    }
}
