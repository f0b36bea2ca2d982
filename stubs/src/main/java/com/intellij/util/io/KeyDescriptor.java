// Stand-in for the IDE platform's KeyDescriptor: writes, reads, hashes and compares index keys.
package com.intellij.util.io;

public interface KeyDescriptor<T> extends DataExternalizer<T> {
  default int getHashCode(T value) {
    return value == null ? 0 : value.hashCode();
  }

  default boolean isEqual(T first, T second) {
    return first == null ? second == null : first.equals(second);
  }
}
