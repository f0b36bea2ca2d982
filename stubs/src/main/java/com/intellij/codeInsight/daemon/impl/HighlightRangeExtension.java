// Stand-in for the IDE platform's HighlightRangeExtension: asks highlighting to visit the parents of changed elements too.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.psi.PsiFile;

public interface HighlightRangeExtension {
  boolean isForceHighlightParents(PsiFile file);
}
