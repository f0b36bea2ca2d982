/*
 * Offers an intention that generates a setter for a field through PhpAccessorsGenerator. It passes
 * true as the first flag, where the plain setter intention passes false. One text constant serves
 * as both family name and display text.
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

  @Override
  protected PhpAccessorMethodData[] createAccessors(PsiElement parent) {
    return new PhpAccessorsGenerator((Field)parent).createSetters(true, false);
  }

  @Override
  protected boolean hasAccessors(Field field) {
    // Static fields count as already covered, as does any field for which the generator finds a
    // setter.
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
