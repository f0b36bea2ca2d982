// Stand-in for the IDE platform's HintInfo: what a parameter hint is about, for matching it against exclusion patterns.
package com.intellij.codeInsight.hints;

import java.util.List;

public abstract class HintInfo {
  public static class MethodInfo extends HintInfo {
    private final String myFullyQualifiedName;
    private final List<String> myParamNames;

    public MethodInfo(String fullyQualifiedName, List<String> paramNames) {
      myFullyQualifiedName = fullyQualifiedName;
      myParamNames = paramNames;
    }

    public String getFullyQualifiedName() {
      return myFullyQualifiedName;
    }

    public List<String> getParamNames() {
      return myParamNames;
    }
  }
}
