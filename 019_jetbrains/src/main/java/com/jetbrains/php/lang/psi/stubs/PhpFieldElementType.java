/*
 * Stub element type for PHP class fields and class constants. It turns a parsed Field into a
 * compact stub, moves that stub through the stub stream, rebuilds a PSI element from it and
 * records its name in an index. createStub and deserialize both build a PhpFieldStubImpl, so
 * serialize and deserialize must handle the same seven values in the same order. The stub's
 * constant flag decides, in both createPsi and indexStub, whether the constant or the field
 * variant is used.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpDeprecationAttributeOwner;
import com.jetbrains.php.lang.psi.elements.impl.ClassConstImpl;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpNamedElementImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeInfo;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassConstantIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFieldIndex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class PhpFieldElementType extends PhpStubElementType<PhpFieldStub, Field> {

  public PhpFieldElementType(@NotNull String debugName) {
    super(debugName);
  }

  @Override
  public Field createPsi(@NotNull final PhpFieldStub stub) {
    // A stub whose isConstant is true becomes a ClassConstImpl typed CLASS_CONST, and any other
    // stub becomes a FieldImpl typed CLASS_FIELD, so one element type serves both kinds of
    // declaration.
    return stub.isConstant() ? new ClassConstImpl(stub, PhpStubElementTypes.CLASS_CONST) : new FieldImpl(stub, PhpStubElementTypes.CLASS_FIELD);
  }

  @NotNull
  @Override
  public PhpFieldStub createStub(@NotNull final Field psi, final StubElement parentStub) {
    // Deprecation info is read only from PSI that implements PhpDeprecationAttributeOwner; any
    // other field stores null. The deprecation version is passed before the declared type, which
    // is the same argument order deserialize uses.
    return new PhpFieldStubImpl(parentStub,
                                this,
                                StringRef.fromString(psi.getName()),
                                StringRef.fromString(psi.getDefaultValuePresentation()),
                                PhpTypeInfo.getType(psi),
                                PhpFieldStubImpl.packFlags(psi),
                                StringRef.fromString(PhpNamedElementImpl.getDeprecatedSinceVersion(psi)), psi.getDeclaredType(),
                                psi instanceof PhpDeprecationAttributeOwner ? ((PhpDeprecationAttributeOwner) psi).getDeprecationInfo() : null);
  }

  @Override
  public void serialize(@NotNull final PhpFieldStub stub, @NotNull final StubOutputStream dataStream) throws IOException {
    // Write order is name, default value text, inferred type, flags, declared type, deprecation
    // version, deprecation info. deserialize reads in exactly this order, so moving or adding a
    // value here without the same change there shifts every later value.
    dataStream.writeName(stub.getName());
    dataStream.writeName(stub.getDefaultValuePresentation());
    writePhpType(dataStream, stub.getType());
    // Flags go out as a 16-bit short, so packFlags must keep every bit within that width.
    dataStream.writeShort(stub.getFlags());
    writePhpType(dataStream, stub.getDeclaredType());
    dataStream.writeName(stub.getDeprecatedSinceVersion());
    PhpDeprecationAttributeOwner.PhpDeprecationInfo.write(stub.getDeprecationInfo(), dataStream);
  }

  @Override
  @NotNull
  public PhpFieldStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    StringRef name = dataStream.readName();
    StringRef defaultValuePresentation = dataStream.readName();
    PhpType type = readPhpType(dataStream);
    short flags = dataStream.readShort();
    PhpType declaredType = readPhpType(dataStream);
    StringRef deprecatedSinceRef = dataStream.readName();
    PhpDeprecationAttributeOwner.PhpDeprecationInfo info = PhpDeprecationAttributeOwner.PhpDeprecationInfo.read(dataStream);

    // The local values are passed in the constructor's order, which differs from read order:
    // flags, then deprecation version, then declared type.
    return new PhpFieldStubImpl(parentStub, this, name, defaultValuePresentation, type, flags, deprecatedSinceRef, declaredType, info);
  }

  @Override
  public void indexStub(@NotNull final PhpFieldStub stub, @NotNull final IndexSink sink) {
    String shortName = stub.getName();
    // A stub with a null name is not indexed. Any other name is stored with its case unchanged,
    // under the class constant key for constants and the field key otherwise.
    if (shortName != null) {
      sink.occurrence(stub.isConstant() ? PhpClassConstantIndex.KEY : PhpFieldIndex.KEY, shortName);
    }
  }
}
