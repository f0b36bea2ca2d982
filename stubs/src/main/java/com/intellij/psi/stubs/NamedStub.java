// Stand-in for the IDE platform's NamedStub: a stub of a named declaration.
package com.intellij.psi.stubs;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public interface NamedStub<T extends PsiElement> extends StubElement<T> {
  @Nullable String getName();
}
