// Stand-in for the IDE platform's NameUtilCore: splits identifiers into their words.
package com.intellij.util.text;

import java.util.ArrayList;
import java.util.List;

public final class NameUtilCore {
  private NameUtilCore() {
  }

  /** The words of a camel-case name: "findByUserID" gives find, By, User, ID; digit runs are words of their own. */
  public static List<String> splitNameIntoWordList(String name) {
    List<String> words = new ArrayList<>();
    int start = 0;
    for (int i = 1; i <= name.length(); i++) {
      if (i == name.length() || isWordStart(name, i)) {
        words.add(name.substring(start, i));
        start = i;
      }
    }
    return words;
  }

  private static boolean isWordStart(String text, int i) {
    char c = text.charAt(i);
    char prev = text.charAt(i - 1);
    if (Character.isDigit(c)) return !Character.isDigit(prev);
    if (Character.isDigit(prev)) return true;
    if (Character.isUpperCase(c)) {
      return !Character.isUpperCase(prev) || i + 1 < text.length() && Character.isLowerCase(text.charAt(i + 1));
    }
    return !Character.isLetter(prev) && Character.isLetter(c);
  }
}
