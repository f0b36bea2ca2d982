// Stand-in for the IDE platform's JobDescriptor: one named step of a whole-scope inspection run.
package com.intellij.codeInspection.ex;

public class JobDescriptor {
  private final String myDisplayName;

  public JobDescriptor(String displayName) {
    myDisplayName = displayName;
  }

  public String getDisplayName() {
    return myDisplayName;
  }
}
