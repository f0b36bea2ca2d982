// Stand-in for the IDE platform's ParametersList: the ordered arguments of a command line.
package com.intellij.execution.configurations;

import java.util.ArrayList;
import java.util.List;

public class ParametersList {
  private final List<String> myParameters = new ArrayList<>();

  public void add(String parameter) {
    myParameters.add(parameter);
  }

  /** Adds the arguments of a command line string, split as parse does. */
  public void addParametersString(String parameters) {
    for (String parameter : parse(parameters)) add(parameter);
  }

  public List<String> getList() {
    return new ArrayList<>(myParameters);
  }

  public String[] getArray() {
    return myParameters.toArray(new String[0]);
  }

  /**
   * Splits a command line string into arguments: spaces separate, double quotes group (and are
   * dropped), a backslash keeps the next quote.
   */
  public static String[] parse(String string) {
    List<String> result = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    boolean inQuotes = false;
    boolean hasToken = false;
    for (int i = 0; i < string.length(); i++) {
      char c = string.charAt(i);
      if (c == '\\' && i + 1 < string.length() && string.charAt(i + 1) == '"') {
        current.append('"');
        hasToken = true;
        i++;
      }
      else if (c == '"') {
        inQuotes = !inQuotes;
        hasToken = true;
      }
      else if (Character.isWhitespace(c) && !inQuotes) {
        if (hasToken) result.add(current.toString());
        current.setLength(0);
        hasToken = false;
      }
      else {
        current.append(c);
        hasToken = true;
      }
    }
    if (hasToken) result.add(current.toString());
    return result.toArray(new String[0]);
  }

  /** The parameters joined by spaces, each with spaces or quotes quoted. */
  public String getParametersString() {
    StringBuilder result = new StringBuilder();
    for (String parameter : myParameters) {
      if (result.length() > 0) result.append(' ');
      boolean quote = parameter.isEmpty() || parameter.indexOf(' ') >= 0 || parameter.indexOf('"') >= 0;
      result.append(quote ? '"' + parameter.replace("\"", "\\\"") + '"' : parameter);
    }
    return result.toString();
  }
}
