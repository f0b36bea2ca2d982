/*
 * Stub-based PSI contract for a use import that exposes the imported reference, an optional alias,
 * and which kind of symbol is brought in.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.NamedStub;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PhpUse extends PhpNamedElement, StubBasedPsiElement<NamedStub> {
  /**
   * Shared empty array for callers that return no imports.
   */
  PhpUse[] EMPTY_ARRAY = new PhpUse[0];
  Condition<PsiElement> INSTANCEOF = new Condition<PsiElement>() {
    public boolean value(PsiElement use) {
      return use instanceof PhpUse;
    }
  };

  /**
   * Use {@link #getName()} and {@link #getTargetReference()} instead.
   *
   * @return as in <code>use foo\bar as baz</code>  qualified class name foo\bar
   */
  @Deprecated
  @NotNull
  String getOriginal();

  @Nullable
  PhpReference getTargetReference();

  @Nullable
  String getAliasName();

  /**
   * Kept apart from the isOf checks, since a trait import is written inside a class body.
   */
  boolean isTraitImport();

  /**
   * The isOf checks say whether the import targets a class, a constant or a function, matching
   * PHP's plain use, use const and use function forms.
   */
  boolean isOfClass();

  boolean isOfConst();

  boolean isOfFunction();

  @Nullable
  ClassReference getClassReference();
}
