// Stand-in for the IDE platform's NameUtil: splits an identifier or phrase into its words.
package com.intellij.psi.codeStyle;

import java.util.ArrayList;
import java.util.List;

public final class NameUtil {
  private NameUtil() {
  }

  /** The words of a name: runs split at non-letters/digits and before an upper-case letter that starts a word. */
  public static String[] nameToWords(String name) {
    List<String> words = new ArrayList<>();
    StringBuilder word = new StringBuilder();
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (!Character.isLetterOrDigit(c)) {
        if (word.length() > 0) words.add(word.toString());
        word.setLength(0);
        continue;
      }
      boolean upper = Character.isUpperCase(c);
      boolean prevLower = i > 0 && Character.isLowerCase(name.charAt(i - 1));
      boolean nextLower = i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1));
      boolean prevUpper = i > 0 && Character.isUpperCase(name.charAt(i - 1));
      if (upper && word.length() > 0 && (prevLower || prevUpper && nextLower)) {
        words.add(word.toString());
        word.setLength(0);
      }
      word.append(c);
    }
    if (word.length() > 0) words.add(word.toString());
    return words.toArray(new String[0]);
  }
}
