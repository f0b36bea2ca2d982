// Stand-in for the IDE platform's PersistentLibraryKind: the id of a library type whose properties are stored.
package com.intellij.openapi.roots.libraries;

public abstract class PersistentLibraryKind<P> {
  private final String myKindId;

  protected PersistentLibraryKind(String kindId) {
    myKindId = kindId;
  }

  public String getKindId() {
    return myKindId;
  }

  public abstract P createDefaultProperties();
}
