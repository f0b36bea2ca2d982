// Stand-in for the IDE platform's StringTokenizer: splits a string at the given delimiter characters.
package com.intellij.util.text;

public class StringTokenizer extends java.util.StringTokenizer {
  public StringTokenizer(String str) {
    super(str);
  }

  public StringTokenizer(String str, String delimiters) {
    super(str, delimiters);
  }

  public StringTokenizer(String str, String delimiters, boolean returnDelimiters) {
    super(str, delimiters, returnDelimiters);
  }
}
