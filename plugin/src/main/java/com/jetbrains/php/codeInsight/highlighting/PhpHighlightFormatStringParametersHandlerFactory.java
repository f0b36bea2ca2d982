package com.jetbrains.php.codeInsight.highlighting;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Ranges the format-string highlighting marks on the arguments of a printf-like call.
 */
public final class PhpHighlightFormatStringParametersHandlerFactory {
  private PhpHighlightFormatStringParametersHandlerFactory() {
  }

  /**
   * The argument's range; an unpacked argument (`...$args`) takes its `...` along.
   */
  public static @NotNull TextRange getArgumentRangeUnpackingAware(@NotNull PsiElement argument) {
    TextRange range = argument.getTextRange();
    return PhpPsiUtil.isArgumentUnpacking(argument)
           ? TextRange.create(argument.getPrevSibling().getTextRange().getStartOffset(), range.getEndOffset())
           : range;
  }
}
