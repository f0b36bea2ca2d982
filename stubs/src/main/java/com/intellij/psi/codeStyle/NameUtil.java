// Stand-in for the IDE platform's NameUtil: splits identifiers into words.
package com.intellij.psi.codeStyle;

import java.util.ArrayList;
import java.util.List;

public final class NameUtil {
  private NameUtil() {
  }

  /**
   * "fooBar_baz2" gives foo, Bar, _, baz, 2; a run of capitals keeps together except for the last one
   * before a lower-case letter ("URLName" gives URL, Name); each other character is a word of its own.
   */
  public static String[] nameToWords(String name) {
    List<String> words = new ArrayList<>();
    int i = 0;
    int n = name.length();
    while (i < n) {
      char c = name.charAt(i);
      int start = i;
      if (Character.isDigit(c)) {
        while (i < n && Character.isDigit(name.charAt(i))) i++;
      }
      else if (Character.isLowerCase(c)) {
        while (i < n && Character.isLowerCase(name.charAt(i))) i++;
      }
      else if (Character.isUpperCase(c)) {
        i++;
        if (i < n && Character.isLowerCase(name.charAt(i))) {
          while (i < n && Character.isLowerCase(name.charAt(i))) i++;
        }
        else {
          while (i < n && Character.isUpperCase(name.charAt(i))) i++;
          if (i < n && Character.isLowerCase(name.charAt(i)) && i - start > 1) i--;
        }
      }
      else {
        i++;
      }
      words.add(name.substring(start, i));
    }
    return words.toArray(new String[0]);
  }
}
