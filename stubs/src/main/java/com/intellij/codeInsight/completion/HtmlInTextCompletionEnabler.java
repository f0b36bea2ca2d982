// Stand-in for the IDE platform's HtmlInTextCompletionEnabler: turns on tag completion in the text of a file.
package com.intellij.codeInsight.completion;

import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public interface HtmlInTextCompletionEnabler {
  boolean isEnabledInFile(@NotNull PsiFile file);
}
