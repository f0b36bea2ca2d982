/*
 * Static helper that tests whether a PSI element's node has exactly the given element type; a null
 * element yields false.
 */
package com.jetbrains.php.lang.psi;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiUtilCore;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpPsiUtilCore {
  private PhpPsiUtilCore() {
  }

  @Contract(pure = true, value = "null, _ -> false")
  public static boolean isOfType(@Nullable PsiElement element, @NotNull IElementType type) {
    return PsiUtilCore.getElementType(element) == type;
  }
}
