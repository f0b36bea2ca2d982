// Stand-in for the IDE platform's ParametersList: the ordered arguments of a command line.
package com.intellij.execution.configurations;

import java.util.ArrayList;
import java.util.List;

public class ParametersList {
  private final List<String> myParameters = new ArrayList<>();

  /** Splits a command-line string into arguments at white space; double quotes group words and are dropped. */
  public static String[] parse(String string) {
    List<String> result = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    boolean quoted = false;
    boolean any = false;
    for (char c : string.toCharArray()) {
      if (c == '"') {
        quoted = !quoted;
        any = true;
      }
      else if (Character.isWhitespace(c) && !quoted) {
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
