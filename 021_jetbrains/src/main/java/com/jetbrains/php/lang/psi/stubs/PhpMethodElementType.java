/*
 * Stub element type for PHP methods. createStub captures a method's name, its modifiers packed
 * into one byte and its local type. serialize writes the name, the flag byte and the type in that
 * order, and deserialize must read them in the same order to rebuild a PhpMethodStubImpl.
 * indexStub records each named method under PhpMethodIndex by its short name.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.impl.MethodImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMethodIndex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class PhpMethodElementType extends PhpStubElementType<PhpMethodStub, Method> {

  public PhpMethodElementType(@NotNull String debugName) {
    super(debugName);
  }

  @Override
  public Method createPsi(@NotNull PhpMethodStub stub) {
    return new MethodImpl(stub);
  }

  @Override
  public PhpMethodStub createStub(@NotNull Method psi, StubElement parentStub) {
    // Access is a single value, so at most one of the private and protected bits is set, and a
    // method with any other access sets neither.
    return new PhpMethodStubImpl(parentStub, this, StringRef.fromString(psi.getName()),
      PhpMethodStubImpl.packFlags(psi.isStatic(), psi.isAbstract(), psi.isFinal(),
        psi.getAccess() == PhpModifier.Access.PRIVATE, psi.getAccess() == PhpModifier.Access.PROTECTED, psi.isDeprecated()),
      psi.getLocalType());
  }

  @Override
  public void serialize(PhpMethodStub stub, StubOutputStream dataStream) throws IOException {
    dataStream.writeName(stub.getName());
    dataStream.writeByte(stub.getFlags());
    writePhpType(dataStream, stub.getType());
  }

  @Override
  public PhpMethodStub deserialize(StubInputStream dataStream, StubElement parentStub) throws IOException {
    // Reads the fields in exactly the order serialize wrote them. Changing one side without the
    // other would misread every later field in the stream.
    StringRef name = dataStream.readName();
    byte flags = dataStream.readByte();
    PhpType type = readPhpType(dataStream);
    return new PhpMethodStubImpl(parentStub, this, name, flags, type);
  }

  @Override
  public void indexStub(PhpMethodStub stub, IndexSink sink) {
    String shortName = stub.getName();
    // Stubs without a name are skipped, so no null key reaches the index.
    if (shortName != null) {
      sink.occurrence(PhpMethodIndex.KEY, shortName);
    }
  }
}
