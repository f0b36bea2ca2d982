package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.NamedStub;

import org.jetbrains.annotations.Nullable;

public interface Constant extends PhpNamedElement, RWAccess, StubBasedPsiElement<NamedStub> {
  /**
   * Matches subtypes as well, so a PhpDefine passes this check too.
   */
  Condition<PsiElement> INSTANCEOF = new Condition<PsiElement>() {
    public boolean value(PsiElement use) {
      return use instanceof Constant;
    }
  };

  /**
   * May return not-evaluated expression.
   *
   * @return not-evaluated expression.
   */
  @Nullable
  PsiElement getValue();

  /**
   * Null when no presentation is available, which may happen even if a value element exists.
   */
  @Nullable
  String getValuePresentation();

  boolean isCaseSensitive();

  /**
   * Whether the constant is declared with a const statement (PHP 5.3) rather than with define().
   */
  boolean is53Const();
}
