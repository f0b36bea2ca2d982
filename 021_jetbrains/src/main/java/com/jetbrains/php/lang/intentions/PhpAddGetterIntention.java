/*
 * Generates a getter for the field at the caret through PhpCodeUtil, and hides the action once a
 * getter exists.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.psi.elements.Field;

import org.jetbrains.annotations.NotNull;

public class PhpAddGetterIntention extends PhpAddFieldAccessorBase {

  public static final String TEXT = "Add getter";

  @Override
  protected int createAccessors(PsiElement elementAt) {
    PsiElement getter = PhpCodeUtil.createGetterFor(elementAt);

    // -1 tells the base class to leave the caret in place when no getter was created.
    return getter != null ? getter.getTextOffset() : -1;
  }

  @Override
  protected boolean hasAccessors(Field field) {
    return PhpCodeUtil.findGetter(field) != null;
  }

  @Override
  @NotNull
  public String getFamilyName() {
    return TEXT;
  }

  @Override
  @NotNull
  public String getText() {
    return TEXT;
  }
}
