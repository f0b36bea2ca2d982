// Stand-in for the IDE platform's DiagramCategory: a named group of node members (fields, methods, ...).
package com.intellij.diagram;

import javax.swing.Icon;

public class DiagramCategory {
  private final String myName;
  private final Icon myIcon;

  public DiagramCategory(String name, Icon icon) {
    myName = name;
    myIcon = icon;
  }

  public String getName() {
    return myName;
  }

  public Icon getIcon() {
    return myIcon;
  }

  @Override
  public String toString() {
    return myName;
  }
}
