/*
 * Builds, saves and reloads the stubs of field lists. The stub carries no data of its own, so it
 * is created from the parent stub and this element type alone, and saving it writes nothing.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassFieldsListImpl;
import org.jetbrains.annotations.NotNull;

/**
 * Stub element type of lists of fields declared together. The stub holds nothing of its own; what it
 * contains lives in its child stubs.
 */
public class PhpClassFieldsListElementType extends PhpStubElementType<PhpClassFieldsListStub, PhpClassFieldsList> {
  public PhpClassFieldsListElementType(@NotNull String debugName) {
    super(debugName);
  }

  @Override
  public PhpClassFieldsList createPsi(@NotNull PhpClassFieldsListStub stub) {
    // Passing this element type rather than a fixed one lets the constants-list subclass give its
    // PSI an element type of its own.
    return new PhpClassFieldsListImpl(stub, this);
  }

  @Override
  public @NotNull PhpClassFieldsListStub createStub(@NotNull PhpClassFieldsList psi, StubElement parentStub) {
    return new PhpClassFieldsListStubImpl(parentStub, this);
  }

  @Override
  public void serialize(@NotNull PhpClassFieldsListStub stub, @NotNull StubOutputStream dataStream) {
  }

  /**
   * Reads nothing because serialize writes nothing; if either one starts storing data, the other
   * must match it field for field.
   */
  @Override
  public @NotNull PhpClassFieldsListStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) {
    return new PhpClassFieldsListStubImpl(parentStub, this);
  }
}
