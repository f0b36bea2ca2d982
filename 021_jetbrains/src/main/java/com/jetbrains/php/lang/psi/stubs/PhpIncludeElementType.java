/*
 * Defines the stub element type for PHP include elements. createPsi wraps a stub in an
 * IncludeImpl, and createStub builds a PhpIncludeStubImpl under the parent stub. serialize and
 * deserialize store the stub's file name as a single name entry, so the stub can be rebuilt from
 * the stub stream.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.Include;
import com.jetbrains.php.lang.psi.elements.impl.IncludeImpl;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class PhpIncludeElementType extends PhpStubElementType<PhpIncludeStub, Include> {
  public PhpIncludeElementType(@NotNull String debugName) {
    super(debugName);
  }

  @Override
  public Include createPsi(@NotNull PhpIncludeStub intStub) {
    return new IncludeImpl(intStub);
  }

  @Override
  public PhpIncludeStub createStub(@NotNull Include psi, StubElement parentStub) {
    return new PhpIncludeStubImpl(parentStub, this, null);
  }

  public void serialize(PhpIncludeStub stub, StubOutputStream dataStream) throws IOException {
    dataStream.writeName(stub.getFileName());
  }

  /**
   * Reads back the one name that serialize wrote, and StringRef.toString converts it to the plain
   * String that PhpIncludeStubImpl stores.
   */
  public PhpIncludeStub deserialize(StubInputStream dataStream, StubElement parentStub) throws IOException {
    String name = StringRef.toString(dataStream.readName());
    return new PhpIncludeStubImpl(parentStub, this, name);
  }

  public void indexStub(PhpIncludeStub stub, IndexSink sink) {
    String shortName = stub.getFileName();
  }
}
