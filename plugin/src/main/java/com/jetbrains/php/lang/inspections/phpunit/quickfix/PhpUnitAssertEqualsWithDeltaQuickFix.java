package com.jetbrains.php.lang.inspections.phpunit.quickfix;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.inspections.phpunit.AssertType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Replaces an equality assert whose only non-default flag is $delta with its WithDelta form, which
 * takes the delta right after $actual: ($expected, $actual, $delta, $message).
 */
public class PhpUnitAssertEqualsWithDeltaQuickFix extends PhpUnitReplaceAssertMethodReferenceQuickFix {
  public PhpUnitAssertEqualsWithDeltaQuickFix(@NotNull AssertType assertType) {
    super(assertType + AssertParameter.DELTA.getMethodNameSuffix(), 4);
  }

  @Override
  protected PsiElement @Nullable [] createNewParameters(PsiElement @NotNull [] parameters) {
    PsiElement[] kept = super.createNewParameters(parameters);
    if (kept == null) return null;
    int delta = AssertParameter.DELTA.ordinal() + 3;
    return new PsiElement[]{kept[0], kept[1], kept[delta], kept[2]};
  }
}
