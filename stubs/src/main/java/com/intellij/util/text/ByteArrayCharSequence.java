// Stand-in for the IDE platform's ByteArrayCharSequence: a compact form for ASCII text (the stand-in keeps the string).
package com.intellij.util.text;

import org.jetbrains.annotations.NotNull;

public final class ByteArrayCharSequence {
  private ByteArrayCharSequence() {
  }

  @NotNull
  public static CharSequence convertToBytesIfAsciiString(@NotNull String name) {
    return name;
  }
}
