/*
 * Generates a setter for the field at the caret through PhpCodeUtil, and hides the action once a
 * setter exists.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.psi.elements.Field;

import org.jetbrains.annotations.NotNull;

public class PhpAddSetterIntention extends PhpAddFieldAccessorBase {

  public static final String TEXT = "Add setter";

  @Override
  protected int createAccessors(PsiElement elementAt) {
    PsiElement getter = PhpCodeUtil.createSetterFor(elementAt);

    // -1 tells the base class to leave the caret in place when no setter was created.
    return getter != null ? getter.getTextOffset() : -1;
  }

  @Override
  protected boolean hasAccessors(Field field) {
    return PhpCodeUtil.findSetter(field) != null;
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
