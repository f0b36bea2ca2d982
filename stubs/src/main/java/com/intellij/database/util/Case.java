// Stand-in for the database plug-in's Case: how a server stores identifiers: upper, lower or mixed case.
package com.intellij.database.util;

import java.util.Locale;

public enum Case {
  UPPER, LOWER, MIXED;

  public static Case fromString(String text, Case defaultCase) {
    if (text == null) return defaultCase;
    for (Case c : values()) {
      if (c.name().equalsIgnoreCase(text.trim())) return c;
    }
    return defaultCase;
  }

  public String apply(String name) {
    if (name == null) return null;
    return this == UPPER ? name.toUpperCase(Locale.ROOT) : this == LOWER ? name.toLowerCase(Locale.ROOT) : name;
  }
}
