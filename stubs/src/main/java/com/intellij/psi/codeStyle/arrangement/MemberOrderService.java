// Stand-in for the IDE platform's MemberOrderService: where a new class member goes under the arrangement rules.
package com.intellij.psi.codeStyle.arrangement;

import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MemberOrderService {
  /** The member to insert after; the stand-in runs no arrangement engine, so it names none (null). */
  @Nullable
  public PsiElement getAnchor(@NotNull PsiElement member, @NotNull CommonCodeStyleSettings settings, @NotNull PsiElement context) {
    return null;
  }
}
