/*
 * Adds to the typed stub a getter that returns the parent namespace name as a StringRef.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;

public interface PhpNamespaceStub extends PhpTypedStub<PhpNamespace> {
  public StringRef getParentNamespaceName();
}
