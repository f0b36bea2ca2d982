/*
 * An intention that adds only a setter for the field under the caret. It is offered while no
 * setter exists, whether or not a getter does.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.psi.elements.Field;

import org.jetbrains.annotations.NotNull;

public class PhpAddSetterIntention extends PhpAddFieldAccessorBase {

  public final static String TEXT = "Add setter";

  public PhpAddSetterIntention() {
  }

  protected PhpCodeUtil.AccessorMethodData[] createAccessors(PsiElement parent) {
    final PhpCodeUtil.AccessorMethodData setter = PhpCodeUtil.createSetterFor(parent);
    // A null setter stays in the array, and the base invoke skips it, inserting nothing.
    return new PhpCodeUtil.AccessorMethodData[]{setter};
  }

  @Override
  protected boolean hasAccessors(Field field) {
    return PhpCodeUtil.findSetter(field) != null;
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
