package com.jetbrains.php.completion.smartEnter;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

/**
 * Gives the text smart-enter appends to finish one kind of unfinished PHP construct ("" when it
 * is already complete).
 */
public interface PhpComplementor {
  @NotNull
  String getComplement(PsiElement element);
}
