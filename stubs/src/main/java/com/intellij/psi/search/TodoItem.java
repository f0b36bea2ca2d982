// Stand-in for the IDE platform's TodoItem: a TODO comment found in a file.
package com.intellij.psi.search;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiFile;

public interface TodoItem {
  PsiFile getFile();

  TextRange getTextRange();
}
