/*
 * Common base for PHP stub element types. It binds each type to the PHP language, supplies an
 * empty indexing hook and builds an external id with a "php." prefix. It also provides shared
 * helpers that write and read PhpType values and string arrays on the stub streams. Each reader
 * must consume exactly what its writer produced, since stub fields are read back in the order they
 * were written.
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

abstract public class PhpStubElementType<S extends StubElement, T extends PhpPsiElement> extends IStubElementType<S, T> {
  public PhpStubElementType(@NonNls @NotNull String debugName) {
    super(debugName, PhpLanguage.INSTANCE);
  }

  /**
   * Does nothing by default; subtypes override it to add index entries for their stubs.
   */
  public void indexStub(S stub, IndexSink sink) {
  }

  public String getExternalId() {
    return "php." + super.toString();
  }

  /**
   * Layout: a completeness flag, a variable-length count, then each type string as a name.
   * Example: a complete type with two strings writes true, then 2, then both names.
   */
  protected static void writePhpType(StubOutputStream dataStream, @NotNull PhpType type) throws IOException {
    dataStream.writeBoolean(type.isComplete());
    final Collection<String> types = type.getTypes();
    dataStream.writeVarInt(types.size());
    for (String s : types) {
      dataStream.writeName(s);
    }
  }

  @NotNull
  protected static PhpType readPhpType(StubInputStream dataStream) throws IOException {
    final PhpType t = new PhpType();
    t.setComplete(dataStream.readBoolean());
    // The stored count drives the loop, so a count of zero yields a type that holds only its
    // completeness flag.
    int i = dataStream.readVarInt();
    for (int j = 0; j < i; ++j) {
      t.add(dataStream.readName());
    }

    //noinspection ConstantConditions
    return t;
  }

  static void writeStringArray(StubOutputStream dataStream, String[] names) throws IOException {
    // The count is stored as a single byte, and readStringArray reads it back as a signed byte
    // before sizing the array.
    dataStream.writeByte(names.length);
    for (String name : names) {
      dataStream.writeName(name);
    }
  }

  static String[] readStringArray(StubInputStream dataStream) throws IOException {
    final byte supersNumber = dataStream.readByte();
    final String[] superClasses = new String[supersNumber];
    for (int i = 0; i < supersNumber; i++) {
      superClasses[i] = StringRef.toString(dataStream.readName());
    }
    return superClasses;
  }
}
