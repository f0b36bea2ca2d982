/*
 * A single shared expected argument that accepts every element, standing for the '%' wildcard
 * wherever an expected argument is needed.
 */
package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * Any expression is fine: written "%" in array shapes.
 */
public final class PhpAnyExpressionArgument extends PhpExpectedFunctionArgument {
  public static final PhpAnyExpressionArgument INSTANCE = new PhpAnyExpressionArgument();

  private PhpAnyExpressionArgument() {
    super("%", -1, 0, null, false, false);
  }

  @Override
  public boolean matches(@NotNull PsiElement element) {
    // The element is never inspected, so no PSI shape is rejected.
    return true;
  }
}
