/*
 * Groups find-usages results under the nearest enclosing element of a chosen class. The
 * constructor fixes that class and a list of stop classes. The rule from getUsageGroupingRule
 * walks up from each element-based usage and wraps the parent it finds in a named-element group.
 * It returns null, meaning no group, when the usage is not element-based, when no such parent
 * exists, or when the parent is itself a stop class.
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

public class PhpPsiElementParentGroupRuleProvider<T extends PsiNamedElement & NavigatablePsiElement> implements FileStructureGroupRuleProvider {
  @NotNull private final Class<T> myParentClass;
  @NotNull private final Class<? extends PsiElement>[] myStopAt;

  public PhpPsiElementParentGroupRuleProvider(@NotNull Class<T> parentClass, @NotNull Class<? extends PsiElement>... stopAt) {
    myParentClass = parentClass;
    myStopAt = stopAt;
  }

  public UsageGroupingRule getUsageGroupingRule(Project project) {
    return new UsageGroupingRule() {
      public UsageGroup groupUsage(@NotNull Usage usage) {
        if (usage instanceof PsiElementUsage) {
          PsiElement element = ((PsiElementUsage)usage).getElement();
          // Strict search: the walk starts above the element and halts at any stop class.
          T parent = PsiTreeUtil.getParentOfType(element, myParentClass, true, myStopAt);
          if (parent != null) {
            for (Class<? extends PsiElement> aClass : myStopAt) {
              if (aClass.isInstance(parent)) {
                return null;
              }
            }
            return new PsiNamedElementUsageGroupBase<T>(parent);
          }
        }
        return null;
      }
    };
  }
}
