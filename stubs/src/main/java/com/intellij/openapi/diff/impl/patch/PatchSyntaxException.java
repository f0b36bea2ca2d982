// Stand-in for the IDE platform's PatchSyntaxException: a patch text that can't be read.
package com.intellij.openapi.diff.impl.patch;

public class PatchSyntaxException extends Exception {
  public PatchSyntaxException(int line, String message) {
    super("line " + (line + 1) + ": " + message);
  }
}
