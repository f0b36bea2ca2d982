// Stand-in for the IDE platform's CaseInsensitiveStringHashingStrategy: string keys that ignore case in trove maps and sets.
package com.intellij.util.text;

import java.util.Locale;

import gnu.trove.TObjectHashingStrategy;

public final class CaseInsensitiveStringHashingStrategy implements TObjectHashingStrategy<String> {
  public static final CaseInsensitiveStringHashingStrategy INSTANCE = new CaseInsensitiveStringHashingStrategy();

  @Override
  public int computeHashCode(String s) {
    return s == null ? 0 : s.toLowerCase(java.util.Locale.ROOT).hashCode();
  }

  @Override
  public boolean equals(String a, String b) {
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }
}
