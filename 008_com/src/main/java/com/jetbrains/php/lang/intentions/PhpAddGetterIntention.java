/*
 * Offers an intention that generates a getter for a field through PhpAccessorsGenerator and
 * reports whether the field already has one. One text constant doubles as family name and display
 * text.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorMethodData;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorsGenerator;
import com.jetbrains.php.lang.psi.elements.Field;

import org.jetbrains.annotations.NotNull;

public class PhpAddGetterIntention extends PhpAddFieldAccessorBase {

  public static final String TEXT = "Add getter";

  @Override
  protected PhpAccessorMethodData[] createAccessors(PsiElement parent) {
    // The cast requires the element passed in to be a Field; any other type throws
    // ClassCastException.
    return new PhpAccessorsGenerator((Field)parent).createGetters(false);
  }

  @Override
  protected boolean hasAccessors(Field field) {
    return new PhpAccessorsGenerator(field).findGetters().length > 0;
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
