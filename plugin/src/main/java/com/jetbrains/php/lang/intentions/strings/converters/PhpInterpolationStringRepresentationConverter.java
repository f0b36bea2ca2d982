package com.jetbrains.php.lang.intentions.strings.converters;

import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Text of string literals as one string.
 */
public final class PhpInterpolationStringRepresentationConverter {
  private PhpInterpolationStringRepresentationConverter() {
  }

  /**
   * The contents of the literals, without quotes, joined in order; a literal's text starts where
   * the previous one's ends.
   */
  public static @NotNull String createExpressionContent(@NotNull List<? extends StringLiteralExpression> literals) {
    StringBuilder content = new StringBuilder();
    for (StringLiteralExpression literal : literals) {
      content.append(literal.getContents());
    }
    return content.toString();
  }
}
