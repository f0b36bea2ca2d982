package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A literal value: a string (written with its quotes) or a number, with the type it has.
 */
public class PhpExpectedFunctionScalarArgument extends PhpExpectedFunctionArgument {
  private final String myType;

  public PhpExpectedFunctionScalarArgument(@NotNull String value, int argumentIndex, int order, @Nullable String argumentSet,
                                           boolean flag, @NotNull String type, boolean fromAttribute) {
    super(value, argumentIndex, order, argumentSet, flag, fromAttribute);
    myType = type;
  }

  /**
   * The PHP type of the literal ("\string", "\int", ...), or "" where not known.
   */
  public @NotNull String getType() {
    return myType;
  }

  @Override
  public @NotNull String getNormalizedValue() {
    return StringUtil.unquoteString(getValue());
  }

  @Override
  public boolean matches(@NotNull PsiElement element) {
    if (element instanceof StringLiteralExpression) {
      return ((StringLiteralExpression)element).getContents().equals(getNormalizedValue());
    }
    return element.getText().equals(getValue());
  }
}
