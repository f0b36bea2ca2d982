/*
 * Recognizes delimited PCRE-style step patterns and turns them into bare regex bodies.
 * isApplicable checks the delimiters and any trailing modifiers, and process strips both and
 * rewrites named groups as plain groups.
 */
package com.jetbrains.php.behat.steps;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class BehatRegexPatternPolicy implements BehatPatternPolicy {
  private static final Pattern NAMED_GROUP_PREFIX = Pattern.compile("\\(\\?P<[^>]+>");

  public static final BehatRegexPatternPolicy INSTANCE = new BehatRegexPatternPolicy();

  private BehatRegexPatternPolicy() {
  }

  @Override
  public boolean isApplicable(@NotNull String regex) {
    if (regex.length() < 2) return false;
    char start = regex.charAt(0);
    int lastIndex = getClosingIndex(regex, start);
    if (lastIndex < 0) return false;
    // everything after the closing delimiter must be a PCRE modifier
    for (int i = lastIndex + 1; i < regex.length(); i++) {
      if (isRegExModifierChar(regex.charAt(i))) {
        continue;
      }
      return false;
    }
    return true;
  }

  private static int getClosingIndex(@NotNull String regex, char start) {
    if (start == '{') {
      return regex.lastIndexOf('}');
    }
    else if (start == '/' || start == '~' || start == '\\' || start == '#' || start == '`') {
      return regex.lastIndexOf(start);
    }
    return -1;
  }

  private static boolean isRegExModifierChar(char ch) {
    return ch == 'i' || ch == 'm' || ch == 's' || ch == 'x' || ch == 'A' ||
           ch == 'D' || ch == 'S' || ch == 'U' || ch == 'X' ||
           ch == 'J' || ch == 'u';
  }

  @NotNull
  @Override
  public String process(@NotNull String regex) {
    String pattern = trimRegExModifiers(regex);

    return NAMED_GROUP_PREFIX.matcher(pattern).replaceAll("(");
  }

  @NotNull
  private static String trimRegExModifiers(@NotNull String regex) {
    int lastIndex = getClosingIndex(regex, regex.charAt(0));
    // When the closing index is 0, the opening delimiter was the only one, and the text is
    // returned untouched.
    if (lastIndex > 0 && lastIndex < regex.length()) {
      return regex.substring(1, lastIndex);
    }
    return regex;
  }
}
