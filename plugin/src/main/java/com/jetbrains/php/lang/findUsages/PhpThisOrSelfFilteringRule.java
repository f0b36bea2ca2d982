/*
 * Filters the usage view so that usages written as $this, self or static are hidden when every
 * search target is a PHP class; all other usages stay visible.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.psi.PsiElement;
import com.intellij.usages.PsiElementUsageTarget;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageTarget;
import com.intellij.usages.rules.PsiElementUsage;
import com.intellij.usages.rules.UsageFilteringRule;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class PhpThisOrSelfFilteringRule implements UsageFilteringRule {
  public static final PhpThisOrSelfFilteringRule INSTANCE = new PhpThisOrSelfFilteringRule();

  @Override
  public boolean isVisible(@NotNull Usage usage, UsageTarget @NotNull [] targets) {
    // Mixed or non-class targets disable the filter. Because allMatch is true for an empty array,
    // an empty target list still enables it.
    if (usage instanceof PsiElementUsage && allTargetArePhpClasses(targets)) {
      PsiElement element = ((PsiElementUsage)usage).getElement();
      if (PhpLangUtil.isThisReference(element) || (element instanceof ClassReference &&
                                                   (PhpLangUtil.isSelfReference((ClassReference)element) || PhpLangUtil.isStaticReference(
                                                     (ClassReference)element)))) {
        // Returning false hides this usage from the view.
        return false;
      }
    }
    return true;
  }

  private static boolean allTargetArePhpClasses(UsageTarget @NotNull [] targets) {
    return Arrays.stream(targets).allMatch(e -> (e instanceof PsiElementUsageTarget && ((PsiElementUsageTarget)e).getElement() instanceof PhpClass));
  }
}
