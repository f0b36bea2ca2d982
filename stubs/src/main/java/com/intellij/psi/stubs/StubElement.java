// Stand-in for the IDE platform's StubElement: a node of the saved outline of a file.
package com.intellij.psi.stubs;

import com.intellij.psi.PsiElement;

public interface StubElement<T extends PsiElement> {
  T getPsi();

  StubElement<?> getParentStub();
}
