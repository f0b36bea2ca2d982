/*
 * Namespace stub that adds the parent namespace name to the typed stub base and is never marked
 * deprecated.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

public class PhpNamespaceStubImpl extends PhpTypedStubBase<PhpNamespace> implements PhpNamespaceStub {

  /**
   * Kept as the given StringRef; PhpNamespaceElementType reads it both for serialization and for
   * the index key.
   */
  private final StringRef myParentNamespaceName;

  public PhpNamespaceStubImpl(StubElement parent, IStubElementType elementType, StringRef name, PhpType type, StringRef parentNamespaceName) {
    super(parent, elementType, name, type, false);
    myParentNamespaceName = parentNamespaceName;
  }

  @Override
  public StringRef getParentNamespaceName() {
    return myParentNamespaceName;
  }
}
