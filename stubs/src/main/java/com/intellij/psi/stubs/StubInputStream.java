// Stand-in for the IDE platform's StubInputStream: the stream stubs are read from.
package com.intellij.psi.stubs;

import com.intellij.util.io.StringRef;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StubInputStream extends DataInputStream {
  public StubInputStream(@NotNull InputStream in) {
    super(in);
  }

  public @Nullable StringRef readName() throws IOException {
    return StringRef.fromString(readNameString());
  }

  /**
   * Reads a flag and UTF text; the platform reads a number from its name table instead.
   */
  public @Nullable String readNameString() throws IOException {
    return readBoolean() ? readUTF() : null;
  }

  public int readVarInt() throws IOException {
    int value = 0;
    int shift = 0;
    int b;
    do {
      b = readUnsignedByte();
      value |= (b & 0x7F) << shift;
      shift += 7;
    }
    while ((b & 0x80) != 0);
    return value;
  }

  public @NotNull String readUTFFast() throws IOException {
    return readUTF();
  }
}
