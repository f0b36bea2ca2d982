// Stand-in for the IDE platform's StringRef: a string as stubs store it.
package com.intellij.util.io;

import org.jetbrains.annotations.Nullable;

public final class StringRef {
  private final String myString;

  private StringRef(String string) {
    myString = string;
  }

  public static @Nullable StringRef fromString(@Nullable String string) {
    return string == null ? null : new StringRef(string);
  }

  public static @Nullable StringRef fromNullableString(@Nullable String string) {
    return fromString(string);
  }

  public static @Nullable String toString(@Nullable StringRef ref) {
    return ref == null ? null : ref.myString;
  }

  public String getString() {
    return myString;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof StringRef && ((StringRef)o).myString.equals(myString);
  }

  @Override
  public int hashCode() {
    return myString.hashCode();
  }

  @Override
  public String toString() {
    return myString;
  }
}
