// Stand-in for the IDE platform's TextFilePatch: the patch of one text file; here its hunks are kept as unified diff text.
package com.intellij.openapi.diff.impl.patch;

public class TextFilePatch extends FilePatch {
  private final StringBuilder myHunks = new StringBuilder();

  public String getHunksText() {
    return myHunks.toString();
  }

  void appendHunkLine(String line) {
    myHunks.append(line).append('\n');
  }
}
