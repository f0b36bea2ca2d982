// Stand-in for the IDE platform's JsonPsiUtil: small text helpers for JSON PSI.
package com.intellij.json.psi;

public final class JsonPsiUtil {
  private JsonPsiUtil() {
  }

  /** Drops one opening quote and the matching closing quote, if present. */
  public static String stripQuotes(String text) {
    if (text.isEmpty()) return text;
    char first = text.charAt(0);
    if (first != '"' && first != '\'') return text;
    int end = text.length() > 1 && text.charAt(text.length() - 1) == first ? text.length() - 1 : text.length();
    return text.substring(1, end);
  }
}
