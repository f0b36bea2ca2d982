// Stand-in for the IDE platform's VcsDirectoryMapping: a directory and the version control system that manages it.
package com.intellij.openapi.vcs;

public class VcsDirectoryMapping {
  private final String myDirectory;
  private final String myVcs;

  public VcsDirectoryMapping(String directory, String vcs) {
    myDirectory = directory;
    myVcs = vcs;
  }

  public String getDirectory() {
    return myDirectory;
  }

  public String getVcs() {
    return myVcs;
  }
}
