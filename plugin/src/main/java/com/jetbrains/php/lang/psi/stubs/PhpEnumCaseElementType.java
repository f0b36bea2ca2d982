/*
 * Turns enum case PSI into stubs that hold the name, the type and the deprecated and internal
 * marks. It writes and reads them in one fixed order and indexes each named case among the class
 * constants.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.impl.PhpEnumCaseImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassConstantIndex;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;

/**
 * Stub element type of enum cases. A case is read like a class constant (Suit::Hearts), so it is
 * indexed with the class constants.
 */
public class PhpEnumCaseElementType extends PhpStubElementType<PhpEnumCaseStub, PhpEnumCase> {
  public PhpEnumCaseElementType(@NotNull String debugName) {
    super(debugName);
  }

  @Override
  public PhpEnumCase createPsi(@NotNull PhpEnumCaseStub stub) {
    return new PhpEnumCaseImpl(stub, this);
  }

  @Override
  public @NotNull PhpEnumCaseStub createStub(@NotNull PhpEnumCase psi, StubElement parentStub) {
    // Only the two shared marks are packed, so an enum case stub carries no flags beyond
    // deprecated and internal.
    return new PhpEnumCaseStubImpl(parentStub, this, StringRef.fromString(psi.getName()), psi.getType(),
                                   PhpNamedStubBase.packFlags(psi.isDeprecated(), psi.isInternal()));
  }

  /**
   * Field order is the wire format: name, flags, type.
   */
  @Override
  public void serialize(@NotNull PhpEnumCaseStub stub, @NotNull StubOutputStream dataStream) throws IOException {
    dataStream.writeName(stub.getName());
    dataStream.writeShort(stub.getFlags());
    writePhpType(dataStream, stub.getType());
  }

  @Override
  public @NotNull PhpEnumCaseStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    // Must mirror serialize (name, then flags, then type); any other order would misread stored
    // stubs.
    StringRef name = dataStream.readName();
    short flags = dataStream.readShort();
    PhpType type = readPhpType(dataStream);
    return new PhpEnumCaseStubImpl(parentStub, this, name, type, flags);
  }

  @Override
  public void indexStub(@NotNull PhpEnumCaseStub stub, @NotNull IndexSink sink) {
    String name = stub.getName();
    // The name goes in as written, not lower-cased, and a case with no name is not indexed.
    if (name != null && !name.isEmpty()) {
      // Sharing the class constant index means a lookup by constant name also finds enum cases
      // such as Hearts.
      sink.occurrence(PhpClassConstantIndex.KEY, name);
    }
  }
}
