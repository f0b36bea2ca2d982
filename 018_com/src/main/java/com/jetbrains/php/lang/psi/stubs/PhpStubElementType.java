/*
 * Base type for PHP stub element types. It ties each type to PhpLanguage and does no indexing
 * unless a subclass overrides indexStub. It also supplies matching write/read helpers for PhpType
 * values and name arrays. Each read helper consumes exactly what its write counterpart produced,
 * in the same order.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.io.IOException;
import java.util.Collection;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public abstract class PhpStubElementType<S extends StubElement, T extends PhpPsiElement> extends IStubElementType<S, T> {

  public PhpStubElementType(@NonNls @NotNull final String debugName) {
    super(debugName, PhpLanguage.INSTANCE);
  }

  public void indexStub(final S stub, final IndexSink sink) {
    // do nothing
  }

  public String getExternalId() {
    // IElementType.toString yields the debug name, so a type named X gets the external id php.X.
    return "php." + super.toString();
  }

  protected static void writePhpType(final StubOutputStream dataStream, @NotNull final PhpType type) throws IOException {
    // The layout is the completeness flag, a var-int count, then one name per type. readPhpType
    // reads these back in the same order.
    dataStream.writeBoolean(type.isComplete());
    Collection<String> types = type.getTypes();
    dataStream.writeVarInt(types.size());
    for (final String s : types) {
      dataStream.writeName(s);
    }
  }

  @NotNull
  protected static PhpType readPhpType(final StubInputStream dataStream) throws IOException {
    final PhpType t = new PhpType();
    // Completeness is restored before any names are added, mirroring the write order.
    t.setComplete(dataStream.readBoolean());
    final int i = dataStream.readVarInt();
    for (int j = 0; j < i; ++j) {
      t.add(dataStream.readName());
    }
    return t;
  }

  static void writeStringArray(final StubOutputStream dataStream, final String[] names) throws IOException {
    // The length takes a single byte and is read back as a signed byte. Arrays must therefore hold
    // at most 127 names to read back intact.
    dataStream.writeByte(names.length);
    for (String name : names) {
      dataStream.writeName(name);
    }
  }

  static String[]  readStringArray(final StubInputStream dataStream) throws IOException {
    final byte supersNumber = dataStream.readByte();
    final String[] superClasses = new String[supersNumber];
    for (int i = 0; i < supersNumber; ++i) {
      // Each StringRef is turned back into a plain String for the result array.
      superClasses[i] = StringRef.toString(dataStream.readName());
    }
    return superClasses;
  }
}
