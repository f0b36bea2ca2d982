package com.jetbrains.php.lang.psi.stubs;

import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpUse;

/**
 * Stub for a use statement, keeping the original name it refers to.
 */
public interface PhpUseStub extends PhpTypedStub<PhpUse> {
  public StringRef getOriginal();
}
