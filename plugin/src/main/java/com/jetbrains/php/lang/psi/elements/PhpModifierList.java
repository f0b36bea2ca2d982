/*
 * Declares the modifier keyword list, with one query per keyword for whether it is present.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;

/**
 * The modifier keywords written before a member declaration.
 */
public interface PhpModifierList extends PhpPsiElement {
  boolean hasPublic();

  boolean hasProtected();

  boolean hasPrivate();

  boolean hasFinal();

  boolean hasAbstract();

  boolean hasStatic();

  boolean hasReadonly();

  /**
   * Matches any PsiElement that implements PhpModifierList; a null element gives false.
   */
  Condition<PsiElement> INSTANCEOF = element -> element instanceof PhpModifierList;
}
