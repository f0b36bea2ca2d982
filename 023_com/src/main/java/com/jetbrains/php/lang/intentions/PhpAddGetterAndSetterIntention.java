/*
 * Offers to generate both a getter and a setter for a PHP field. Building the new methods and
 * finding existing ones are left to PhpAccessorsGenerator, and the same label serves as family
 * name and action text.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorMethodData;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorsGenerator;
import com.jetbrains.php.lang.psi.elements.Field;

import org.jetbrains.annotations.NotNull;

public class PhpAddGetterAndSetterIntention extends PhpAddFieldAccessorBase {
  public static final String TEXT = "Add getter and setter";

  @NotNull
  public String getFamilyName() {
    return TEXT;
  }

  @NotNull
  @Override
  public String getText() {
    return TEXT;
  }

  protected PhpAccessorMethodData[] createAccessors(PsiElement field) {
    return new PhpAccessorsGenerator((Field)field).createAccessors(false, false);
  }

  protected boolean hasAccessors(Field field) {
    final PhpAccessorsGenerator generator = new PhpAccessorsGenerator(field);
    // Either kind is enough, so a field with one getter and zero setters already counts as having
    // accessors.
    return generator.findGetters().length > 0 || generator.findSetters().length > 0;
  }
}
