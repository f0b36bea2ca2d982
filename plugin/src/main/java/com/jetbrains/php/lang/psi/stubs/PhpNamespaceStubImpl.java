/*
 * Namespace stub that adds the name of the enclosing namespace to the named stub base, storing it
 * as given at construction and returning it as is from getParentNamespaceName.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;

public class PhpNamespaceStubImpl extends PhpNamedStubBase<PhpNamespace> implements PhpNamespaceStub {
  private final StringRef myParentNamespaceName;

  public PhpNamespaceStubImpl(StubElement parent,
                              @NotNull IStubElementType elementType,
                              StringRef name,
                              PhpType returnType,
                              StringRef parentNamespaceName) {
    // Namespaces carry no flag bits, so zero is passed up, and returnType becomes the stub's type.
    super(parent, elementType, name, returnType, (short)0);

    myParentNamespaceName = parentNamespaceName;
  }

  @Override
  public StringRef getParentNamespaceName() {
    return myParentNamespaceName;
  }
}
