// Stand-in for the IDE platform's PsiFileGist: data computed from a PSI file and kept with it.
package com.intellij.util.gist;

import com.intellij.psi.PsiFile;

public interface PsiFileGist<Data> {
  Data getFileData(PsiFile file);
}
