// Stand-in for the IDE platform's CaseInsensitiveEnumeratorStringDescriptor: string index keys compared ignoring case.
package com.intellij.util.io;

import java.util.Locale;

public class CaseInsensitiveEnumeratorStringDescriptor extends EnumeratorStringDescriptor {
  @Override
  public int getHashCode(String value) {
    return value.toLowerCase(Locale.ROOT).hashCode();
  }

  @Override
  public boolean isEqual(String a, String b) {
    return a.equalsIgnoreCase(b);
  }
}
