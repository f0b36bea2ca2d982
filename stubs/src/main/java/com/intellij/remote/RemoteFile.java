// Stand-in for the IDE platform's RemoteFile: a path on a remote host.
package com.intellij.remote;

public class RemoteFile {
  private RemoteFile() {
  }

  // "C:\x" or "C:/x": a drive letter and a colon.
  public static boolean isWindowsPath(String path) {
    return path != null && path.length() > 1 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':';
  }
}
