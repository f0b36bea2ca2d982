// Stand-in for the IDE platform's Rearranger: a language's parser of code into arrangement entries.
package com.intellij.psi.codeStyle.arrangement;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.CodeStyleSettings;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Rearranger<E extends ArrangementEntry> {
  @Nullable Pair<E, List<E>> parseWithNew(@NotNull PsiElement root, @Nullable Document document, @NotNull Collection<TextRange> ranges,
                                          @NotNull PsiElement element, @Nullable ArrangementSettings settings);

  @NotNull List<E> parse(@NotNull PsiElement root, @Nullable Document document, @NotNull Collection<TextRange> ranges,
                         @Nullable ArrangementSettings settings);

  /** Blank lines wanted before target, or -1 to leave them as they are. */
  int getBlankLines(@NotNull CodeStyleSettings settings, @Nullable E parent, @Nullable E previous, @NotNull E target);
}
