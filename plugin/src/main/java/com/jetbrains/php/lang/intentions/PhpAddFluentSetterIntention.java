/*
 * Offers to generate a fluent setter for a PHP field. PhpAccessorsGenerator builds the setter with
 * its first flag set to true, unlike the plain setter intention, and finds setters already
 * declared.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorMethodData;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorsGenerator;
import com.jetbrains.php.lang.psi.elements.Field;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpAddFluentSetterIntention extends PhpAddFieldAccessorBase {
  public static final String TEXT = "Add fluent setter";

  protected PhpAccessorMethodData[] createAccessors(PsiElement field) {
    // The Field cast makes a Field argument a precondition.
    return new PhpAccessorsGenerator((Field)field).createSetters(true, false);
  }

  protected boolean hasAccessors(Field field) {
    // A static field counts as already having accessors whether or not any setter exists, so it
    // never gets a fluent setter here; otherwise any existing setter is enough.
    return field.getModifier().isStatic() || new PhpAccessorsGenerator(field).findSetters().length > 0;
  }

  @Nls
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
