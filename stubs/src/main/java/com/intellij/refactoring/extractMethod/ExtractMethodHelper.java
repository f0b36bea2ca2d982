// Stand-in for the IDE platform's ExtractMethodHelper: after a method is extracted, replaces its repeats by calls (all of them, as no one is asked).
package com.intellij.refactoring.extractMethod;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

import java.util.List;
import java.util.function.Consumer;

public final class ExtractMethodHelper {
  private ExtractMethodHelper() {
  }

  public static void processDuplicates(@NotNull PsiElement callElement, @NotNull PsiElement generatedMethod, @NotNull List<PsiElement> scope,
                                       @NotNull SimpleDuplicatesFinder finder, @NotNull Editor editor,
                                       @NotNull Consumer<Pair<SimpleMatch, PsiElement>> replacer) {
    for (SimpleMatch match : finder.findDuplicates(scope, generatedMethod)) {
      replacer.accept(Pair.create(match, callElement));
    }
  }
}
