/*
 * An intention that adds only a getter for the field under the caret. It is offered while no
 * getter exists, whether or not a setter does.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.psi.elements.Field;

import org.jetbrains.annotations.NotNull;

public class PhpAddGetterIntention extends PhpAddFieldAccessorBase {

  public final static String TEXT = "Add getter";

  public PhpAddGetterIntention() {
  }

  protected PhpCodeUtil.AccessorMethodData[] createAccessors(PsiElement parent) {
    final PhpCodeUtil.AccessorMethodData getter = PhpCodeUtil.createGetterFor(parent);
    // A null getter stays in the array, and the base invoke skips it, inserting nothing.
    return new PhpCodeUtil.AccessorMethodData[]{getter};
  }

  @Override
  protected boolean hasAccessors(Field field) {
    return PhpCodeUtil.findGetter(field) != null;
  }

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
}
