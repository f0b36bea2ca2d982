// Stand-in for the IDE platform's StubIndexExtension: one stub index, named by its key.
package com.intellij.psi.stubs;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface StubIndexExtension<Key, Psi extends PsiElement> {
  @NotNull StubIndexKey<Key, Psi> getKey();

  default int getVersion() {
    return 0;
  }
}
