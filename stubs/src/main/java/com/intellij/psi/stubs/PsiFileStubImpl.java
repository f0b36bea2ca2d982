// Stand-in for the IDE platform's PsiFileStubImpl: the root stub of a file, holding the file's PSI when made from it.
package com.intellij.psi.stubs;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.Nullable;

public class PsiFileStubImpl<T extends PsiFile> extends StubBase<T> implements PsiFileStub<T> {
  public PsiFileStubImpl(@Nullable T file) {
    super(null, null);
    if (file != null) setPsi(file);
  }
}
