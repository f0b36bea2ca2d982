package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionConfidence;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.lang.Language;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ThreeState;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import org.jetbrains.annotations.NotNull;

public class PhpCompletionConfidence extends CompletionConfidence {
  @NotNull
  @Override
  public ThreeState shouldFocusLookup(@NotNull CompletionParameters parameters) {
    Language language = parameters.getPosition().getContainingFile().getLanguage();
    // The lookup is focused only in files whose language is PHP.
    return language == PhpLanguage.INSTANCE ? ThreeState.YES : ThreeState.NO;
  }

  @NotNull
  @Override
  public ThreeState shouldSkipAutopopup(@NotNull PsiElement contextElement, @NotNull PsiFile psiFile, int offset) {
    if (contextElement.getContainingFile().getLanguage() != PhpLanguage.INSTANCE) {
      // For non-PHP files the decision is left to other confidences.
      return ThreeState.UNSURE;
    }

    // No autopopup inside a comment or a string literal. The element itself counts, because the
    // parent search is non-strict.
    if (PsiTreeUtil.getNonStrictParentOfType(contextElement, PsiComment.class, StringLiteralExpression.class) != null) {
      return ThreeState.YES;
    }
    // No autopopup right at the concatenation operator token.
    if (contextElement.getNode().getElementType() == PhpTokenTypes.opCONCAT) {
      return ThreeState.YES;
    }
    return ThreeState.UNSURE;
  }
}
