// Stand-in for the IDE platform's StoragePathMacros: names of the files that settings are stored in.
package com.intellij.openapi.components;

public final class StoragePathMacros {
  public static final String WORKSPACE_FILE = "$WORKSPACE_FILE$";

  private StoragePathMacros() {
  }
}
