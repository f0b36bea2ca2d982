// Stand-in for the IDE platform's StubBasedPsiElement: an element that can also stand on a saved stub.
package com.intellij.psi;

import com.intellij.psi.stubs.StubElement;

public interface StubBasedPsiElement<Stub extends StubElement> extends PsiElement {
  Stub getStub();
}
