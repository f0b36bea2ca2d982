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

  /** Splits a command line into parameters at white space; double quotes group words and are dropped. */
  public static String[] parse(String string) {
    java.util.List<String> result = new java.util.ArrayList<>();
    StringBuilder current = new StringBuilder();
    boolean inQuotes = false;
    boolean any = false;
    for (int i = 0; i < string.length(); i++) {
      char c = string.charAt(i);
      if (c == '"') {
        inQuotes = !inQuotes;
        any = true;
      }
      else if (Character.isWhitespace(c) && !inQuotes) {
        if (any) result.add(current.toString());
        current.setLength(0);
        any = false;
      }
      else {
        current.append(c);
        any = true;
      }
    }
    if (any) result.add(current.toString());
    return result.toArray(new String[0]);
  }
}
