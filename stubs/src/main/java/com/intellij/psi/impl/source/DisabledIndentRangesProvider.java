// Stand-in for the IDE platform's DisabledIndentRangesProvider: names the text ranges of an element where the formatter must leave indentation alone.
package com.intellij.psi.impl.source;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DisabledIndentRangesProvider {
  @Nullable Collection<TextRange> getDisabledIndentRanges(@NotNull PsiElement element);
}
