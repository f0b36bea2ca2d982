/*
 * Offers an intention that generates both a getter and a setter for a field, using
 * PhpAccessorsGenerator with both flags false. The same text is returned as family name and
 * display text.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorMethodData;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorsGenerator;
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
  public String getText()  {
    return TEXT;
  }

  @Override
  protected PhpAccessorMethodData[] createAccessors(PsiElement parent) {
    return new PhpAccessorsGenerator((Field) parent).createAccessors(false, false);
  }

  @Override
  protected boolean hasAccessors(Field field) {
    PhpAccessorsGenerator accessorsGenerator = new PhpAccessorsGenerator(field);
    // True when either a getter or a setter already exists, so a field with only one of the two
    // still counts as covered.
    return (accessorsGenerator.findGetters().length > 0 || accessorsGenerator.findSetters().length > 0);
  }
}
