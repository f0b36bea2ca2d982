// Stand-in for the IDE platform's DummyLibraryProperties: the empty properties of a library type that stores none.
package com.intellij.openapi.roots.libraries;

public final class DummyLibraryProperties {
  public static final DummyLibraryProperties INSTANCE = new DummyLibraryProperties();
}
