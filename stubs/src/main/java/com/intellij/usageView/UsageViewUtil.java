// Stand-in for the IDE platform's UsageViewUtil: names of elements and usage lists for usage views.
package com.intellij.usageView;

import com.intellij.lang.findUsages.FindUsagesProvider;
import com.intellij.lang.findUsages.LanguageFindUsages;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import org.jetbrains.annotations.NotNull;

import java.util.LinkedHashSet;

public final class UsageViewUtil {
  private UsageViewUtil() {
  }

  /**
   * The kind of element in words, lower case (e.g. "method"): as its language's find-usages provider names it, else its class
   * name without "Impl".
   */
  public static @NotNull String getType(@NotNull PsiElement element) {
    FindUsagesProvider provider = LanguageFindUsages.INSTANCE.forLanguage(element.getLanguage());
    String type = provider != null ? provider.getType(element) : "";
    if (!type.isEmpty()) return type.toLowerCase();
    String name = element.getClass().getSimpleName();
    if (name.endsWith("Impl")) name = name.substring(0, name.length() - 4);
    return name.toLowerCase();
  }

  /** The element's name where it has one, else its text. */
  public static @NotNull String getDescriptiveName(@NotNull PsiElement element) {
    String name = element instanceof PsiNamedElement ? ((PsiNamedElement)element).getName() : null;
    return name != null ? name : String.valueOf(element.getText());
  }

  /** The usages in their order with equal ones given once. */
  public static UsageInfo @NotNull [] removeDuplicatedUsages(UsageInfo @NotNull [] usages) {
    return new LinkedHashSet<>(java.util.Arrays.asList(usages)).toArray(UsageInfo.EMPTY_ARRAY);
  }
}
