/*
 * Abstract base for typed PHP elements that can be built from a tree node or from a stub; getType
 * hands the element to PhpTypeInfo.getType to compute its type.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeInfo;

import org.jetbrains.annotations.NotNull;

public abstract class PhpTypedElementImpl<T extends StubElement> extends PhpPsiElementImpl<T> implements PhpTypedElement {

  public PhpTypedElementImpl(ASTNode node) {
    super(node);
  }

  protected PhpTypedElementImpl(T stub, @NotNull IElementType nodeType) {
    super(stub, requireNodeType(nodeType));
  }

  @NotNull
  public PhpType getType() {
    return PhpTypeInfo.getType(this);
  }

  private static IStubElementType requireNodeType(@NotNull IElementType nodeType) {
    // A null node type is rejected with IllegalArgumentException before the superclass receives
    // it; the cast then makes a type that is not an IStubElementType fail with ClassCastException.
    if (nodeType == null) throw new IllegalArgumentException("Argument 1 for @NotNull parameter of com/jetbrains/php/lang/psi/elements/impl/PhpTypedElementImpl.<init> must not be null");
    return (IStubElementType)nodeType;
  }
}
