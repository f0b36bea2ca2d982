/*
 * Wraps a single PHP expression as an extraction fragment. Its offsets follow the expression's
 * current text range, and the generated body returns the expression's value.
 */
package com.jetbrains.php.refactoring.extractMethod;

import com.intellij.psi.PsiFile;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.lang.psi.elements.PhpExpression;

import org.jetbrains.annotations.NotNull;

public class PhpExtractMethodExpressionCodeFragment extends PhpExtractMethodCodeFragment {

  @NotNull
  private final PhpExpression myExpression;

  public PhpExtractMethodExpressionCodeFragment(
      @NotNull PsiFile file, @NotNull PhpScopeHolder scopeHolder, @NotNull PhpExpression expression) {
    super(file, scopeHolder);
    this.myExpression = expression;
  }

  @Override
  public int getStartOffset() {
    return myExpression.getTextRange().getStartOffset();
  }

  @Override
  public int getEndOffset() {
    return myExpression.getTextRange().getEndOffset();
  }

  @Override
  public String generateCodeText() {
    // For an expression "$a + $b", the generated body is "return $a + $b;", with the text cut from
    // the file at the expression's offsets.
    return "return " + extractText() + ";";
  }

  public PhpExpression getExpression() {
    return myExpression;
  }
}
