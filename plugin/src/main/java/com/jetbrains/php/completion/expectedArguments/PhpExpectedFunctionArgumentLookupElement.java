package com.jetbrains.php.completion.expectedArguments;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

/**
 * Completion of the values a function argument is expected to take (PhpStorm meta expectedArguments
 * and #[ExpectedValues]); here only the test for what such a value may be.
 */
public final class PhpExpectedFunctionArgumentLookupElement {
  /**
   * Whether the element is written as an expected value can be: a constant, a class constant, a
   * string literal or a number.
   */
  public static final Condition<PsiElement> ELEMENT_CAN_BE_EXPECTED_ARGUMENT =
    element -> element instanceof ConstantReference || element instanceof ClassConstantReference ||
               element instanceof StringLiteralExpression || PhpPsiUtil.isOfType(element, PhpElementTypes.NUMBER);

  private PhpExpectedFunctionArgumentLookupElement() {
  }
}
