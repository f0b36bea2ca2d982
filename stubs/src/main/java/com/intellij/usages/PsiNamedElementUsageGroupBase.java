// Stand-in for the IDE platform's PsiNamedElementUsageGroupBase: a usage group named after a PSI element.
package com.intellij.usages;

import com.intellij.psi.PsiNamedElement;
import org.jetbrains.annotations.NotNull;

public class PsiNamedElementUsageGroupBase<T extends PsiNamedElement> implements UsageGroup {
  private final T myElement;

  public PsiNamedElementUsageGroupBase(@NotNull T element) {
    myElement = element;
  }

  public T getElement() {
    return myElement;
  }

  @Override
  public @NotNull String getPresentableGroupText() {
    String name = myElement.getName();
    return name != null ? name : "";
  }
}
