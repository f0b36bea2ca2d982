/*
 * Groups find-usages results under the nearest enclosing named, navigable element of one
 * configured class. For each usage backed by a PSI element, the rule walks up from that element's
 * parent looking for the configured class, bounded by the stop classes given at construction, and
 * wraps the ancestor it finds in a named-element usage group. Usages with no PSI element, with no
 * such ancestor, or whose found ancestor is itself a stop type get no group from this rule. Both
 * fields are set once and shared by every rule this provider returns.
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
import com.intellij.usages.UsageTarget;
import com.intellij.usages.impl.FileStructureGroupRuleProvider;
import com.intellij.usages.rules.PsiElementUsage;
import com.intellij.usages.rules.SingleParentUsageGroupingRule;
import com.intellij.usages.rules.UsageGroupingRule;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPsiElementParentGroupRuleProvider<T extends PsiNamedElement & NavigatablePsiElement> implements FileStructureGroupRuleProvider {

  @NotNull
  private final Class<T> myParentClass;
  @NotNull
  private final Class<? extends PsiElement>[] myStopAt;

  /**
   * An empty stopAt leaves the upward search bounded only by the tree root, and the rejection loop
   * below then does nothing.
   */
  public PhpPsiElementParentGroupRuleProvider(@NotNull Class<T> parentClass, @NotNull Class<? extends PsiElement>... stopAt) {
    myParentClass = parentClass;
    myStopAt = stopAt;
  }

  @Override
  public UsageGroupingRule getUsageGroupingRule(@NotNull Project project) {
    return new SingleParentUsageGroupingRule() {
      @Nullable
      @Override
      protected UsageGroup getParentGroupFor(@NotNull Usage usage, @NotNull UsageTarget[] targets) {
        if (usage instanceof PsiElementUsage) {
          PsiElement element = ((PsiElementUsage)usage).getElement();
          // The strict flag makes the search start at the element's parent, so a usage that is
          // itself of the parent class is grouped under an enclosing one.
          T parent = PsiTreeUtil.getParentOfType(element, myParentClass, true, myStopAt);
          if (parent != null) {
            // Drops an ancestor that also matches a stop class, so such an element never becomes a
            // group header.
            for (Class<? extends PsiElement> aClass : myStopAt) {
              if (aClass.isInstance(parent)) {
                return null;
              }
            }
            return new PsiNamedElementUsageGroupBase<T>(parent);
          }
        }

        // Null means this rule puts the usage in no group.
        return null;
      }
    };
  }

}
