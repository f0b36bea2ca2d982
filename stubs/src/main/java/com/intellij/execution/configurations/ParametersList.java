// Stand-in for the IDE platform's ParametersList: the ordered arguments of a command line.
package com.intellij.execution.configurations;

import java.util.ArrayList;
import java.util.List;

public class ParametersList {
  private final List<String> myParameters = new ArrayList<>();

  public void add(String parameter) {
    myParameters.add(parameter);
  }

  public List<String> getList() {
    return new ArrayList<>(myParameters);
  }

  public String[] getArray() {
    return myParameters.toArray(new String[0]);
  }
}
