// Stand-in for the IDE platform's SmartPsiFileRange: a pointer to a text range in a file.
package com.intellij.psi;

import com.intellij.openapi.util.Segment;

public interface SmartPsiFileRange extends SmartPsiElementPointer<PsiFile> {
  Segment getRange();
}
