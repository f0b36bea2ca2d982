/*
 * Offers an intention that generates a setter for a field, with both generator flags false. It
 * reports a field as covered once the generator finds any setter, and family name and display text
 * share one constant.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorMethodData;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorsGenerator;
import com.jetbrains.php.lang.psi.elements.Field;

import org.jetbrains.annotations.NotNull;

public class PhpAddSetterIntention extends PhpAddFieldAccessorBase {

  public static final String TEXT = "Add setter";

  @Override
  protected PhpAccessorMethodData[] createAccessors(PsiElement parent) {
    // A non-Field element here throws ClassCastException.
    return new PhpAccessorsGenerator((Field)parent).createSetters(false, false);
  }

  @Override
  protected boolean hasAccessors(Field field) {
    return new PhpAccessorsGenerator(field).findSetters().length > 0;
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
