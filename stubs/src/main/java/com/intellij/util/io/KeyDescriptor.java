// Stand-in for the IDE platform's KeyDescriptor: stores index keys and says when two are equal.
package com.intellij.util.io;

public interface KeyDescriptor<T> extends DataExternalizer<T> {
  int getHashCode(T value);

  boolean isEqual(T val1, T val2);
}
