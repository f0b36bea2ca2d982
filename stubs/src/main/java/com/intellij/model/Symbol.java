// Stand-in for the IDE platform's Symbol: something code can declare and refer to (not necessarily a PSI element).
package com.intellij.model;

import org.jetbrains.annotations.NotNull;

public interface Symbol {
  @NotNull Pointer<? extends Symbol> createPointer();
}
