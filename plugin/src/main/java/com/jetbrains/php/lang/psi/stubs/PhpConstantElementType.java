/*
 * Turns constant PSI into stubs, writes and reads them, and puts their names into the constant
 * indexes. The deprecated, internal, case-sensitive and const-statement marks travel together as
 * one packed short.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.impl.ConstantImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpCaseSensitiveConstantIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpConstantIndex;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;

/**
 * Stub element type of constants declared with const (PHP 5.3 and later). A case-sensitive
 * constant is indexed by its name as written, the others by the lower-cased name.
 */
public class PhpConstantElementType extends PhpStubElementType<PhpConstantStub, Constant> {
  public PhpConstantElementType(@NotNull String debugName) {
    super(debugName);
  }

  /**
   * Whether the constants of this type come from a const statement.
   */
  protected boolean is53Const() {
    return true;
  }

  @Override
  public Constant createPsi(@NotNull PhpConstantStub stub) {
    return new ConstantImpl(stub);
  }

  @Override
  public @NotNull PhpConstantStub createStub(@NotNull Constant psi, StubElement parentStub) {
    // is53Const() is true here and false in the define() subclass, so the same stub shape tells
    // the two kinds of declaration apart.
    short flags = PhpConstantStubImpl.packFlags(psi.isDeprecated(), psi.isInternal(), psi.isCaseSensitive(), is53Const());
    return new PhpConstantStubImpl(parentStub, this, StringRef.fromString(psi.getName()), StringRef.fromString(psi.getNamespaceName()),
                                   psi.getType(), flags, psi.getValuePresentation());
  }

  /**
   * Field order is the wire format: name, namespace, flags, type, value presentation.
   */
  @Override
  public void serialize(@NotNull PhpConstantStub stub, @NotNull StubOutputStream dataStream) throws IOException {
    dataStream.writeName(stub.getName());
    dataStream.writeName(stub.getNamespaceName());
    dataStream.writeShort(stub.getFlags());
    writePhpType(dataStream, stub.getType());
    dataStream.writeName(stub.getValuePresentation());
  }

  @Override
  public @NotNull PhpConstantStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    // Reads in exactly the order serialize wrote; swapping any two reads would misparse every
    // stored constant stub.
    StringRef name = dataStream.readName();
    StringRef namespace = dataStream.readName();
    short flags = dataStream.readShort();
    PhpType type = readPhpType(dataStream);
    // The value presentation is stored as a name, so it comes back as a StringRef and is turned
    // into a plain String here.
    String valuePresentation = StringRef.toString(dataStream.readName());
    return new PhpConstantStubImpl(parentStub, this, name, namespace, type, flags, valuePresentation);
  }

  @Override
  public void indexStub(@NotNull PhpConstantStub stub, @NotNull IndexSink sink) {
    String name = stub.getName();
    // A constant with no name gives no index key, so it is left out of both indexes.
    if (name == null || name.isEmpty()) return;
    if (stub.isCaseSensitive()) {
      sink.occurrence(PhpCaseSensitiveConstantIndex.KEY, name);
    }
    else {
      // The other constants are matched regardless of case, so the key is lower-cased: FOO and Foo
      // are both indexed as foo.
      sink.occurrence(PhpConstantIndex.KEY, name.toLowerCase());
    }
  }
}
