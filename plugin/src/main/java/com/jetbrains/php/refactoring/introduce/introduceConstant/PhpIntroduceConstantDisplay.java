/*
 * Defines the view contract for introducing a constant, adding a data-setting call that also
 * carries the target scope and whether const syntax may be offered, plus an optional visibility
 * preset.
 */
package com.jetbrains.php.refactoring.introduce.introduceConstant;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseDisplay;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBasePresenter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PhpIntroduceConstantDisplay extends PhpIntroduceBaseDisplay, PhpIntroduceConstantSettings {
  /**
   * Scope may be null, so an implementation must cope with no scope.
   */
  void setData(int expressionOccurrences,
               @NotNull String[] suggestedNames,
               @NotNull PhpIntroduceBasePresenter.DisplayHandler handler,
               @Nullable PsiElement scope,
               boolean allowConstSyntax);

  /** Presets the visibility chosen for a class constant (null: none). */
  default void setAccess(@Nullable PhpModifier.Access access) {}
}
