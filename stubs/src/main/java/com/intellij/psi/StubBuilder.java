// Stand-in for the IDE platform's StubBuilder: builds the stub tree of a file.
package com.intellij.psi;

import com.intellij.psi.stubs.StubElement;
import org.jetbrains.annotations.NotNull;

public interface StubBuilder {
  StubElement buildStubTree(@NotNull PsiFile file);
}
