// Stand-in for the IDE platform's ByteSequence: a read-only run of bytes.
package com.intellij.openapi.util.io;

public interface ByteSequence {
  int length();

  byte byteAt(int index);

  byte[] toBytes();
}
