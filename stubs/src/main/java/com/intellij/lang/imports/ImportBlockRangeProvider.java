// Stand-in for the IDE platform's ImportBlockRangeProvider: where a file's import block lies.
package com.intellij.lang.imports;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;

public interface ImportBlockRangeProvider {
  boolean isEnabledForFile(PsiFile file);

  @Nullable TextRange getImportBlockRange(PsiFile file);
}
