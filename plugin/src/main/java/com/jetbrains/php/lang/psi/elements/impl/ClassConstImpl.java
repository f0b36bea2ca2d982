/*
 * A field element that always reports itself as a constant; it is built either from an AST node or
 * from a field stub.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.stubs.IStubElementType;
import com.jetbrains.php.lang.psi.stubs.PhpFieldStub;

public class ClassConstImpl extends FieldImpl {
  public ClassConstImpl(ASTNode node) {
    super(node);
  }

  public ClassConstImpl(PhpFieldStub stub, IStubElementType type) {
    super(stub, type);
  }

  @Override
  public boolean isConstant() {
    return true;
  }
}
