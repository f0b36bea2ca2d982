/*
 * Contract for in-place introduce refactorings: getSettings supplies settings for the in-place or
 * dialog mode, and performInplaceIntroduce starts the rename on the created element.
 */
package com.jetbrains.php.refactoring.introduce.inplace;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseSettings;

import org.jetbrains.annotations.NotNull;

public interface PhpInplaceIntroduceFacade<S extends PhpIntroduceBaseSettings> {
  @NotNull S getSettings(boolean inplace);

  void performInplaceIntroduce(@NotNull PsiElement introducedElement, S settings);
}
