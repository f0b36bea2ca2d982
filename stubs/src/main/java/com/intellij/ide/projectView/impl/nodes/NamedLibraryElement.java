// Stand-in for the IDE platform's NamedLibraryElement: a library (or SDK) entry as the project view shows it.
package com.intellij.ide.projectView.impl.nodes;

public class NamedLibraryElement {
  private final String myName;

  public NamedLibraryElement(String name) {
    myName = name;
  }

  public String getName() {
    return myName;
  }
}
