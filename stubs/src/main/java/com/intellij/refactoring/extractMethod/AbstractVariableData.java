// Stand-in for the IDE platform's AbstractVariableData: a variable that an extracted method takes, with its new and old name.
package com.intellij.refactoring.extractMethod;

public class AbstractVariableData {
  public String name;
  public String originalName;
  public boolean passAsParameter;

  public String getName() {
    return name;
  }

  public String getOriginalName() {
    return originalName;
  }

  public boolean isPassAsParameter() {
    return passAsParameter;
  }
}
