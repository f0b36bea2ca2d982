// Stand-in for the IDE platform's GotoTargetPresentationProvider: how a go-to target is shown.
package com.intellij.codeInsight.navigation;

import com.intellij.platform.backend.presentation.TargetPresentation;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface GotoTargetPresentationProvider {
  @Nullable TargetPresentation getTargetPresentation(PsiElement element, boolean differentNames);
}
