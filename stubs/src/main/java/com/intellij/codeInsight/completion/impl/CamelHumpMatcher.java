// Stand-in for the IDE platform's CamelHumpMatcher: matches a typed prefix against names, letting letters jump to word starts.
package com.intellij.codeInsight.completion.impl;

import com.intellij.codeInsight.completion.PrefixMatcher;

public class CamelHumpMatcher extends PrefixMatcher {
  public CamelHumpMatcher(String prefix) {
    super(prefix);
  }

  @Override
  public boolean prefixMatches(String name) {
    return matches(name, 0, 0);
  }

  // "gVN" matches "getVarName": each prefix letter matches the next letter or the start of a later word.
  private boolean matches(String name, int p, int n) {
    if (p == myPrefix.length()) return true;
    if (n >= name.length()) return false;
    char c = myPrefix.charAt(p);
    if (Character.toLowerCase(c) == Character.toLowerCase(name.charAt(n)) && matches(name, p + 1, n + 1)) return true;
    for (int i = n + 1; i < name.length(); i++) {
      if (isWordStart(name, i) && Character.toLowerCase(c) == Character.toLowerCase(name.charAt(i)) && matches(name, p + 1, i + 1)) {
        return true;
      }
    }
    return false;
  }

  private static boolean isWordStart(String name, int i) {
    char prev = name.charAt(i - 1);
    return Character.isUpperCase(name.charAt(i)) && !Character.isUpperCase(prev) || !Character.isLetterOrDigit(prev);
  }

  @Override
  public PrefixMatcher cloneWithPrefix(String prefix) {
    return new CamelHumpMatcher(prefix);
  }
}
