// Stand-in for the coverage runtime's ClassData: the line data of one class (here: of one file), indexed by line number.
package com.intellij.rt.coverage.data;

public class ClassData {
  private final String myName;
  private Object[] myLines;

  public ClassData(String name) {
    myName = name;
  }

  public String getName() {
    return myName;
  }

  public void setLines(Object[] lines) {
    myLines = lines;
  }

  public Object[] getLines() {
    return myLines;
  }
}
