// Stand-in for the IDE platform's InspectionToolWrapper: holds an inspection tool in a profile.
package com.intellij.codeInspection.ex;

public abstract class InspectionToolWrapper<T, E> {
  private final T myTool;
  private final String myShortName;

  protected InspectionToolWrapper(T tool, String shortName) {
    myTool = tool;
    myShortName = shortName;
  }

  public T getTool() {
    return myTool;
  }

  public String getShortName() {
    return myShortName;
  }
}
