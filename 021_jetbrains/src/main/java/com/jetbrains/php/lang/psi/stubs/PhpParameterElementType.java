/*
 * Stub element type for function and method parameters. createStub captures a parameter's name,
 * its pass-by-reference and optional bits packed into one byte, and its local type. serialize
 * writes the name, the flag byte and the type, and deserialize reads them in that same order.
 * indexStub is not overridden, so the base class's empty hook applies and parameters add no index
 * entries.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.impl.ParameterImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class PhpParameterElementType extends PhpStubElementType<PhpParameterStub, Parameter> {

  public PhpParameterElementType(@NotNull String debugName) {
    super(debugName);
  }

  public Parameter createPsi(@NotNull PhpParameterStub stub) {
    return new ParameterImpl(stub);
  }

  public PhpParameterStub createStub(@NotNull Parameter psi, StubElement parentStub) {
    return new PhpParameterStubImpl(parentStub, this, StringRef.fromString(psi.getName()),
      PhpParameterStubImpl.packFlags(psi.isPassByRef(), psi.isOptional()), psi.getLocalType());
  }

  public void serialize(PhpParameterStub stub, StubOutputStream dataStream) throws IOException {
    dataStream.writeName(stub.getName());
    // getFlags returns an int here, but writeByte keeps only the low byte, which holds both flag
    // bits.
    dataStream.writeByte(stub.getFlags());
    writePhpType(dataStream, stub.getType());
  }

  public PhpParameterStub deserialize(StubInputStream dataStream, StubElement parentStub) throws IOException {
    StringRef name = dataStream.readName();
    byte flags = dataStream.readByte();
    PhpType type = readPhpType(dataStream);
    return new PhpParameterStubImpl(parentStub, this, name, flags, type);
  }
}
