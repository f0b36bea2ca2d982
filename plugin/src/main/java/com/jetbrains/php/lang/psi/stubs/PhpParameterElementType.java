/*
 * Converts between parameter PSI elements and their stubs. createStub copies the name, flags,
 * local type and default value text from the PSI. serialize writes these four fields and
 * deserialize reads them back in the same order to rebuild an equal stub. createPsi turns a stub
 * back into a PSI element.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.impl.ParameterImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class PhpParameterElementType extends
                                     PhpStubElementType<PhpParameterStub, Parameter> {
  public PhpParameterElementType(@NotNull String debugName) {
    super(debugName);
  }

  @Override
  public Parameter createPsi(@NotNull PhpParameterStub stub) {
    // One element type class backs more than one registered instance, so an identity check against
    // PROMOTED_FIELD_PARAMETER selects the promoted-field implementation, and every other instance
    // yields a plain ParameterImpl.
    return this == PhpStubElementTypes.PROMOTED_FIELD_PARAMETER ? new PhpPromotedFieldParameterImpl(stub) : new ParameterImpl(stub);
  }

  @Override
  @NotNull
  public PhpParameterStub createStub(@NotNull Parameter psi, StubElement parentStub) {
    // Bits 0 to 2 come from packFlags and bit 3 from COMPUTABLE_DEFAULT, which only a
    // ParameterImpl can set; for example a by-reference variadic parameter gives 1|4 = 5, and 13
    // if its default is also computable.
    return new PhpParameterStubImpl(parentStub, this, StringRef.fromString(psi.getName()),
                                    (short)(PhpParameterStubImpl.packFlags(psi.isPassByRef(), psi.isOptional(), psi.isVariadic()) |
                                            (psi instanceof ParameterImpl && ((ParameterImpl)psi).isComputableCompileTimeDefaultValue() ? PhpParameterStubImpl.COMPUTABLE_DEFAULT : 0)),
                                    psi.getLocalType(), StringRef.fromString(psi.getDefaultValuePresentation()));
  }

  @Override
  public void serialize(@NotNull PhpParameterStub stub, @NotNull StubOutputStream dataStream) throws IOException {
    // The field order here must match deserialize exactly, since the stream carries no field tags.
    dataStream.writeName(stub.getName());
    dataStream.writeShort(stub.getFlags());
    writePhpType(dataStream, stub.getType());
    dataStream.writeName(stub.getDefaultValuePresentation());
  }

  @Override
  @NotNull
  public PhpParameterStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    StringRef name = dataStream.readName();
    short flags = dataStream.readShort();
    PhpType type = readPhpType(dataStream);
    StringRef defaultValuePresentation = dataStream.readName();

    return new PhpParameterStubImpl(parentStub, this, name, flags, type, defaultValuePresentation);
  }
}
