// Stand-in for the IDE platform's GotoTargetHandler: "go to" actions that may offer several targets.
package com.intellij.codeInsight.navigation;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.Arrays;
import java.util.List;

public abstract class GotoTargetHandler {
  /** The element the navigation starts from and the targets found for it. */
  public static class GotoData {
    public final @NotNull PsiElement source;
    public final PsiElement @NotNull [] targets;

    public GotoData(@NotNull PsiElement source, PsiElement @NotNull [] targets) {
      this.source = source;
      this.targets = targets;
    }

    public @NotNull List<PsiElement> getTargets() {
      return Arrays.asList(targets);
    }
  }
}
