// Stand-in for the IDE platform's VirtualFilePathWrapper: a file that shows a path other than its own.
package com.intellij.openapi.vfs;

public interface VirtualFilePathWrapper {
  String getPresentablePath();
}
