/*
 * Base element type for PHP stubs, bound to the PHP language, with helpers that subclasses share
 * in serialize and deserialize. A type is written as a count followed by its names, and a string
 * array as a one-byte count followed by its names. Each read helper must be called at the same
 * stream position as its matching write helper. By default indexStub records nothing.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.ArrayUtil;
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

  @Override
  public void indexStub(@NotNull S stub, @NotNull IndexSink sink) {

  }

  @NotNull
  @Override
  public String getExternalId() {
    // Prefixes the element type's string form with "php." to form the id it is stored under.
    return "php." + super.toString();
  }

  protected static void writePhpType(StubOutputStream dataStream, @NotNull PhpType type) throws IOException {
    Collection<String> types = type.getTypes();
    dataStream.writeVarInt(types.size());
    for (String string: types) {
      dataStream.writeName(string);
    }
  }

  @NotNull
  protected static PhpType readPhpType(StubInputStream dataStream) throws IOException {
    PhpType t = new PhpType();
    int i = dataStream.readVarInt();
    for (int j = 0; j < i; j++) {
      StringRef stringRef = dataStream.readName();
      // Null names are skipped, so the result can hold fewer types than the count that was read.
      if (stringRef != null) {
        String s = stringRef.toString();
        t.add(s);
      }
    }
    return t;
  }

  static void writeStringArray(StubOutputStream dataStream, String[] names) throws IOException {
    // At most 127 names are written so the count fits in a signed byte, and later names are
    // dropped; for example, 130 names store only the first 127.
    final int size = Math.min(127, names.length);
    dataStream.writeByte(size);
    for(int i=0; i < size; ++i) {
      final String name = names[i];
      dataStream.writeName(name);
    }
  }

  static String[] readStringArray(StubInputStream dataStream) throws IOException {
    final byte supersNumber = dataStream.readByte();
    final String[] superClasses = ArrayUtil.newStringArray(supersNumber);
    for (int i = 0; i < supersNumber; ++i) {
      superClasses[i] = StringRef.toString(dataStream.readName());
    }
    return superClasses;
  }
}
