/*
 * Tells the IDE's problem highlighting to skip PHP files that lie outside source roots, while
 * files of every other type stay highlighted.
 */
package com.jetbrains.php;

import com.intellij.codeInsight.daemon.ProblemHighlightFilter;
import com.intellij.ide.projectView.impl.ProjectRootsUtil;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.PhpFileType;

import org.jetbrains.annotations.NotNull;

public class PhpProblemHighlightFilter extends ProblemHighlightFilter {

  @Override
  public boolean shouldHighlight(@NotNull PsiFile psiFile) {
    // PHP files outside of source roots are not highlighted
    return psiFile.getFileType() != PhpFileType.INSTANCE || !ProjectRootsUtil.isOutsideSourceRoot(psiFile);
  }
}
