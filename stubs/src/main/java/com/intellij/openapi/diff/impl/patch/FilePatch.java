// Stand-in for the IDE platform's FilePatch: the patch of one file.
package com.intellij.openapi.diff.impl.patch;

public abstract class FilePatch {
  private String myBeforeName;
  private String myAfterName;

  public String getBeforeName() {
    return myBeforeName;
  }

  public void setBeforeName(String beforeName) {
    myBeforeName = beforeName;
  }

  public String getAfterName() {
    return myAfterName;
  }

  public void setAfterName(String afterName) {
    myAfterName = afterName;
  }
}
