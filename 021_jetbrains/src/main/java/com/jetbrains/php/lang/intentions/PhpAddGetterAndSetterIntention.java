/*
 * Generates both a getter and a setter for the field at the caret through PhpCodeUtil.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.psi.elements.Field;

import org.jetbrains.annotations.NotNull;

public class PhpAddGetterAndSetterIntention extends PhpAddFieldAccessorBase {

  public static final String TEXT = "Add getter and setter";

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

  @Override
  protected int createAccessors(PsiElement elementAt) {
    PsiElement getter = PhpCodeUtil.createGetterFor(elementAt);
    PsiElement setter = PhpCodeUtil.createSetterFor(elementAt);

    // The caret goes to the getter if one was created, otherwise to the setter, otherwise -1
    // leaves it in place.
    return getter != null ? getter.getTextOffset() : (setter != null) ? setter.getTextOffset() : -1;
  }

  @Override
  protected boolean hasAccessors(Field field) {
    // Any existing getter or setter hides this intention, even when the other accessor is missing.
    return PhpCodeUtil.findGetter(field) != null || PhpCodeUtil.findSetter(field) != null;
  }
}
