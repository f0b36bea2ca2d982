// Stand-in for the IDE platform's PlatformPatterns: the factory of PSI element patterns.
package com.intellij.patterns;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public class PlatformPatterns {
  public static @NotNull PsiElementPattern.Capture<PsiElement> psiElement() {
    return psiElement(PsiElement.class);
  }

  public static @NotNull PsiElementPattern.Capture<PsiElement> psiElement(@NotNull com.intellij.psi.tree.IElementType type) {
    return psiElement().withElementType(type);
  }

  public static @NotNull ElementTypePattern elementType() {
    return new ElementTypePattern();
  }

  public static @NotNull VirtualFilePattern virtualFile() {
    return new VirtualFilePattern();
  }

  public static <T extends PsiElement> @NotNull PsiElementPattern.Capture<T> psiElement(@NotNull Class<T> aClass) {
    return new PsiElementPattern.Capture<>(aClass);
  }

}
