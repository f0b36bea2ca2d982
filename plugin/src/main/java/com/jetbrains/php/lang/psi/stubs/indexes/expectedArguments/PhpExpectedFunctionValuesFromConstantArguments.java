/*
 * Describes an expected argument whose allowed values come from a constant, stored as the
 * constant's reference text, and matches an element purely by comparing source text.
 */
package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The values listed in a constant (an array constant), by the constant's reference text.
 */
public class PhpExpectedFunctionValuesFromConstantArguments extends PhpExpectedFunctionArgument {
  public PhpExpectedFunctionValuesFromConstantArguments(@NotNull String constant, int argumentIndex, int order,
                                                        @Nullable String argumentSet, boolean flag, boolean fromAttribute) {
    super(constant, argumentIndex, order, argumentSet, flag, fromAttribute);
  }

  @Override
  public boolean matches(@NotNull PsiElement element) {
    // The comparison is exact, so differing whitespace or a differently written reference, such as
    // one with a leading backslash, does not match.
    return element.getText().equals(getValue());
  }
}
