// Stand-in for the IDE platform's FileReferenceUtil: the file a file reference points to.
package com.intellij.psi.impl.source.resolve.reference.impl.providers;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;

public final class FileReferenceUtil {
  private FileReferenceUtil() {
  }

  public static PsiFile findFile(PsiReference ref) {
    PsiElement target = ref == null ? null : ref.resolve();
    return target instanceof PsiFile ? (PsiFile)target : null;
  }
}
