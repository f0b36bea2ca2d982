// Stand-in for the IDE platform's IgnoredFileBean: one entry of the list of files version control leaves alone.
package com.intellij.openapi.vcs.changes;

public class IgnoredFileBean {
  private final String myPath;

  public IgnoredFileBean(String path) {
    myPath = path;
  }

  public String getPath() {
    return myPath;
  }
}
