/*
 * Base for stubs of typed PHP elements: it keeps the PhpType handed to the constructor and returns
 * it unchanged from getType, so subclasses only need to pass the type up.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubBase;
import com.intellij.psi.stubs.StubElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;

public abstract class PhpTypedStubBase <T extends PhpTypedElement>  extends StubBase<T> implements PhpTypedStub<T> {
  private final PhpType type;

  protected PhpTypedStubBase(StubElement parent, IStubElementType elementType, @NotNull PhpType type) {
    super(parent, elementType);
    this.type = type;
  }

  @Override
  @NotNull
  public PhpType getType() {
    return type;
  }
}
