/*
 * Converts Phing boolean attributes. The text true or yes, in any letter case, means true; any
 * other text means false; a null or empty value gives the default false.
 */
package com.jetbrains.php.phing.dom;

import com.intellij.util.xml.ConvertContext;
import com.intellij.util.xml.Converter;
import com.intellij.util.xml.GenericAttributeValue;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhingBooleanConverter extends Converter<Boolean> {

  private static final Boolean DEFAULT_VALUE = Boolean.FALSE;

  @Override
  public Boolean fromString(@Nullable @NonNls String s, @NotNull ConvertContext context) {
    if (s == null || s.isEmpty()) {
      return DEFAULT_VALUE;
    }
    return "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s);
  }

  /**
   * The Boolean is not formatted. The raw text of the enclosing attribute is returned instead, so
   * a value written as yes keeps that spelling. The result is null when the element is not inside
   * an attribute.
   */
  @Override
  public String toString(@Nullable Boolean aBoolean, @NotNull ConvertContext context) {
    GenericAttributeValue attribValue = context.getInvocationElement().getParentOfType(GenericAttributeValue.class, false);
    if (attribValue == null) {
      return null;
    }
    return attribValue.getRawText();
  }
}
