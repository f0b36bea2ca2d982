/*
 * Suppresses problem highlighting for PHP files that lie outside project source roots and leaves
 * every other file highlighted.
 */
package com.jetbrains.php;

import com.intellij.codeInsight.daemon.ProblemHighlightFilter;
import com.intellij.codeInsight.daemon.impl.CollectHighlightsUtil;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.PhpFileType;

import org.jetbrains.annotations.NotNull;

public class PhpProblemHighlightFilter extends ProblemHighlightFilter {
  @Override
  public boolean shouldHighlight(@NotNull PsiFile psiFile) {
    if (psiFile == null) throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/PhpProblemHighlightFilter.shouldHighlight must not be null");

    // Returns false only when the file has the PHP file type and is also outside a source root.
    return !(psiFile.getFileType() == PhpFileType.INSTANCE && CollectHighlightsUtil.isOutsideSourceRoot(psiFile));
  }
}
