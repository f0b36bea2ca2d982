/*
 * Stub element type for use lists whose stubs hold no data. createStub and deserialize both build
 * an empty PhpUseListStubImpl under the given parent, so the stub keeps only its place in the
 * tree, and createPsi wraps a stub back into a PhpUseListImpl.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseListImpl;
import org.jetbrains.annotations.NotNull;

/**
 * Stub element type of use statement lists. The stub holds nothing of its own; what it
 * contains lives in its child stubs.
 */
public class PhpUseListElementType extends PhpStubElementType<PhpUseListStub, PhpUseList> {
  public PhpUseListElementType(@NotNull String debugName) {
    super(debugName);
  }

  @Override
  public PhpUseList createPsi(@NotNull PhpUseListStub stub) {
    return new PhpUseListImpl(stub, this);
  }

  @Override
  public @NotNull PhpUseListStub createStub(@NotNull PhpUseList psi, StubElement parentStub) {
    return new PhpUseListStubImpl(parentStub, this);
  }

  /**
   * Nothing is written here because deserialize reads nothing, and the two sides must stay in
   * step: a field written here would have to be read back there in the same order.
   */
  @Override
  public void serialize(@NotNull PhpUseListStub stub, @NotNull StubOutputStream dataStream) {
  }

  @Override
  public @NotNull PhpUseListStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) {
    return new PhpUseListStubImpl(parentStub, this);
  }
}
