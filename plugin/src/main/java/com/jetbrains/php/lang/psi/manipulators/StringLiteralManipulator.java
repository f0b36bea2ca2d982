/*
 * Lets the platform edit a PHP string literal's content: the editable range is the literal's value
 * range, and each edit rebuilds the whole literal from its new text.
 */
package com.jetbrains.php.lang.psi.manipulators;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.AbstractElementManipulator;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import org.jetbrains.annotations.NotNull;

public final class StringLiteralManipulator extends AbstractElementManipulator<StringLiteralExpression> {

  @Override
  public StringLiteralExpression handleContentChange(@NotNull StringLiteralExpression expr, @NotNull TextRange range, String newContent)
    throws IncorrectOperationException {
    // The range is relative to the literal, so replacing it inside getText() gives the complete
    // new literal source to hand to updateText.
    return (StringLiteralExpression)expr.updateText(range.replace(expr.getText(), newContent));
  }

  @NotNull
  @Override
  public TextRange getRangeInElement(@NotNull StringLiteralExpression element) {
    return element.getValueRange();
  }
}
