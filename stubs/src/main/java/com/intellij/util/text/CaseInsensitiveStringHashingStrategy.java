// Stand-in for the IDE platform's CaseInsensitiveStringHashingStrategy: string keys that ignore case.
package com.intellij.util.text;

import gnu.trove.TObjectHashingStrategy;

import java.util.Locale;

public final class CaseInsensitiveStringHashingStrategy implements TObjectHashingStrategy<String> {
  public static final CaseInsensitiveStringHashingStrategy INSTANCE = new CaseInsensitiveStringHashingStrategy();

  @Override
  public int computeHashCode(String s) {
    return s == null ? 0 : s.toLowerCase(Locale.ROOT).hashCode();
  }

  @Override
  public boolean equals(String a, String b) {
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }
}
