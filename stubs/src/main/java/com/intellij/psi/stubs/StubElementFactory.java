// Stand-in for the IDE platform's StubElementFactory: builds the stub of a PSI element and the PSI back from a stub.
package com.intellij.psi.stubs;

import com.intellij.psi.PsiElement;

public interface StubElementFactory<Stub extends StubElement<?>, Psi extends PsiElement> {
  Stub createStub(Psi psi, StubElement<? extends PsiElement> parentStub);

  Psi createPsi(Stub stub);
}
