package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import org.jetbrains.annotations.NotNull;

/**
 * The class constants of one declaration statement (CLASS_CONSTANTS): a fields list whose fields are constants.
 */
public class PhpClassConstantsListImpl extends PhpClassFieldsListImpl {
  public PhpClassConstantsListImpl(ASTNode node) {
    super(node);
  }

  public PhpClassConstantsListImpl(StubElement stub, @NotNull IStubElementType nodeType) {
    super(stub, nodeType);
  }
}
