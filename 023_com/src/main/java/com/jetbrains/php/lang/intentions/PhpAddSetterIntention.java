/*
 * Offers to generate only a setter for a PHP field, with PhpAccessorsGenerator building it and
 * finding setters already declared; one constant supplies both family name and text.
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
  protected PhpAccessorMethodData[] createAccessors(PsiElement field) {
    // The argument is cast to Field, so callers must pass a Field element.
    return new PhpAccessorsGenerator((Field)field).createSetters(false, false);
  }

  @Override
  protected boolean hasAccessors(Field field) {
    // Only setters are counted; a getter alone leaves this false.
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
