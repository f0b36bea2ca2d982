/*
 * Offers to generate only a getter for a PHP field, with PhpAccessorsGenerator building the method
 * and finding existing getters; one constant serves as both family name and text.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorMethodData;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorsGenerator;
import com.jetbrains.php.lang.psi.elements.Field;

import org.jetbrains.annotations.NotNull;

public class PhpAddGetterIntention extends PhpAddFieldAccessorBase {
  public static final String TEXT = "Add getter";

  /**
   * The argument must be a Field, or the cast throws ClassCastException.
   */
  protected PhpAccessorMethodData[] createAccessors(PsiElement field) {
    return new PhpAccessorsGenerator((Field)field).createGetters(false);
  }

  protected boolean hasAccessors(Field field) {
    // Only getters are counted; an existing setter does not make this return true.
    return new PhpAccessorsGenerator(field).findGetters().length > 0;
  }

  @NotNull
  public String getFamilyName() {
    return TEXT;
  }

  @NotNull
  @Override
  public String getText() {
    return TEXT;
  }
}
