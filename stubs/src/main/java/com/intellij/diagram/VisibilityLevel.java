// Stand-in for the IDE platform's VisibilityLevel: a member visibility a diagram can filter by.
package com.intellij.diagram;

public class VisibilityLevel {
  private final String myName;
  private final String myDisplayName;

  public VisibilityLevel(String name) {
    this(name, name);
  }

  public VisibilityLevel(String name, String displayName) {
    myName = name;
    myDisplayName = displayName;
  }

  public String getName() {
    return myName;
  }

  public String getDisplayName() {
    return myDisplayName;
  }

  @Override
  public String toString() {
    return myDisplayName;
  }
}
