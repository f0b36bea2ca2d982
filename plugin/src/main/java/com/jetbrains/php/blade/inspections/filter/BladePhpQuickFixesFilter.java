package com.jetbrains.php.blade.inspections.filter;

import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.blade.BladeLanguage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Maps PHP injected into a Blade template back to the Blade tree, where the PHP checks decide
 * whether a warning or fix belongs to template text.
 */
public final class BladePhpQuickFixesFilter {
  private BladePhpQuickFixesFilter() {
  }

  /** The Blade element at the host offset where the element starts, or null outside a Blade file. */
  public static @Nullable PsiElement getBladeElement(@NotNull PsiElement element) {
    InjectedLanguageManager manager = InjectedLanguageManager.getInstance(element.getProject());
    PsiFile topLevelFile = manager.getTopLevelFile(element);
    if (topLevelFile == null) return null;
    PsiFile bladeFile = topLevelFile.getViewProvider().getPsi(BladeLanguage.INSTANCE);
    if (bladeFile == null) return null;
    return bladeFile.findElementAt(manager.injectedToHost(element, element.getTextRange().getStartOffset()));
  }
}
