/*
 * An intention that adds both a getter and a setter for the field under the caret, using the same
 * label for its family name and its text.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.psi.elements.Field;

import org.jetbrains.annotations.NotNull;

public class PhpAddGetterAndSetterIntention extends PhpAddFieldAccessorBase {

  public final static String TEXT = "Add getter and setter";

  @NotNull
  @Override
  public String getFamilyName() {
    return TEXT;
  }

  @NotNull
  @Override
  public String getText() {
    return TEXT;
  }

  protected PhpCodeUtil.AccessorMethodData[] createAccessors(PsiElement parent) {
    final PhpCodeUtil.AccessorMethodData getter = PhpCodeUtil.createGetterFor(parent);
    final PhpCodeUtil.AccessorMethodData setter = PhpCodeUtil.createSetterFor(parent);
    // Either entry may be null, and the base invoke skips null entries.
    return new PhpCodeUtil.AccessorMethodData[]{getter, setter};
  }

  @Override
  protected boolean hasAccessors(Field field) {
    // If either accessor already exists, the intention is hidden, so a field that has only a
    // getter is not offered this action.
    return PhpCodeUtil.findGetter(field) != null || PhpCodeUtil.findSetter(field) != null;
  }
}
