// Stand-in for the IDE platform's ParametersListUtil: splits a command string into arguments the
// way a shell does for quotes.
package com.intellij.util.execution;

import java.util.ArrayList;
import java.util.List;

public final class ParametersListUtil {
  private ParametersListUtil() {
  }

  public static String[] parseToArray(String string) {
    List<String> result = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    boolean inQuotes = false;
    boolean inArgument = false;
    for (char c : string.toCharArray()) {
      if (c == '"') {
        inQuotes = !inQuotes;
        inArgument = true;
      }
      else if (Character.isWhitespace(c) && !inQuotes) {
        if (inArgument) result.add(current.toString());
        current.setLength(0);
        inArgument = false;
      }
      else {
        current.append(c);
        inArgument = true;
      }
    }
    if (inArgument) result.add(current.toString());
    return result.toArray(new String[0]);
  }

  public static java.util.List<String> parse(String string) {
    return java.util.Arrays.asList(parseToArray(string));
  }

  // The arguments separated by spaces; an empty one, or one holding whitespace, is quoted.
  public static String join(List<String> parameters) {
    List<String> result = new ArrayList<>();
    for (String parameter : parameters) {
      result.add(parameter.isEmpty() || parameter.chars().anyMatch(Character::isWhitespace) ? "\"" + parameter + "\"" : parameter);
    }
    return String.join(" ", result);
  }
}
